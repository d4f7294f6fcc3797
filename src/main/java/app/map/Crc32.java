/*
 * Computes the reflected CRC-32 with a 256-entry table that is built on first use. computeCrc32
 * starts the register at all ones, updateCrc folds in each byte of buffer[off, off+len) by table
 * lookup, and the final XOR inverts the result.
 */
package app.map;

public class Crc32
{
  public static long[] crcTable = new long[256];

  public static boolean initialized = false;

  public static void initCrcTable()
  {
    int j;

    for (int i = 0; i < 256; i++)
    {
      long k = (long)i;

      // Each table entry is the byte index shifted right eight times, XORing in the polynomial
      // whenever the dropped bit is 1.
      for (j = 0; j < 8; j++)
      {
        if ( (k & 1L) != 0)
          k = (k >> 1) ^ 0xEDB88320L;
        else
          k >>= 1;
      }

      crcTable[i] = k & 0xFFFFFFFFL;
    }

    initialized = true;
  }

  public static long updateCrc(long crc, byte[] buf, int off, int len)
  {
    if (!initialized)
      initCrcTable();

    for (int i = off; i < off + len; i++)
      crc = (crc >> 8) ^ crcTable[(int)((buf[i] ^ crc) & 0xFF)];

    return crc;
  }

  public static int computeCrc32(byte[] buffer, int offset, int length) {
    long temp;
    temp = updateCrc(0xFFFFFFFFL, buffer, offset, length);
    return (int)(temp ^ 0xFFFFFFFFL);
  }
}
