package app.alvezo;

public class Base64 {

    public static final char[] ALPHABET = new char[64];
    public static final byte[] DECODE_TABLE = new byte[128];

    static {
        System.getProperty("line.separator");
        char c = 'A';
        int offset = 0;
        while(c <= 'Z') {
            ALPHABET[offset++] = c;
            c++;
        }
        c = 'a';
        while(c <= 'z') {
            ALPHABET[offset++] = c;
            c++;
        }
        c = '0';
        while(c <= '9') {
            ALPHABET[offset++] = c;
            c++;
        }
        // The last two symbols are '-' and '_' instead of '+' and '/', so the output follows the
        // URL-safe Base64 alphabet.
        ALPHABET[offset] = '-';
        ALPHABET[offset + 1] = '_';

        // Characters outside the alphabet decode to -1. The table covers only 7-bit characters.
        int i = 0;
        while(i < DECODE_TABLE.length){
            DECODE_TABLE[i] = -1;
            i++;
        }
        i = 0;
        while(i < 64){
            DECODE_TABLE[ALPHABET[i]] = (byte)i;
            i++;
        }
    }

    public static String encodeString(final String s) {
        // getBytes() uses the platform default charset, so the bytes for non-ASCII text depend on
        // the device.
        return new String(encodeBytes(s.getBytes()));
    }

    public static char[] encodeBytes(final byte[] bytes) {
        return encodeRange(bytes, 0, bytes.length);
    }

    /** Returns the Base64-encoded characters of the range defined by {@code pOff} and
     * {@code pLen} in the given input byte array.
     *
     * @param pIn the byte array to encode
     * @param pOff the offset of where to begin encoding
     * @param pLen the number of bytes to encode
     * @return char array containing the Base64-encoded data.
     */
    public static char[] encodeRange(final byte[] pIn, final int pOff, final int pLen ) {
        final int byteCount = pLen;
        // dataLength counts the significant characters, and stringLength rounds up to whole
        // four-character groups. For 4 bytes, dataLength is 6 and stringLength is 8, which leaves
        // two '=' pads.
        final int dataLength = ( byteCount * 4 + 2 ) / 3;
        final int stringLength = ( ( byteCount + 2 ) / 3 ) * 4;
        final char[] outBuff = new char[stringLength];
        int i = pOff;
        final int endByte = pLen + pOff;
        int j = 0;
        while ( i < endByte ) {
            // The mask undoes sign extension so the shifts below see values 0 to 255.
            int byte1 = pIn[i++] & 0x0FF;
            // Missing bytes of the last group count as zero
            int byte2 = 0;
            if ( i < endByte ) {
                byte2 = pIn[i++] & 0x0FF;
            }
            int byte3 = 0;
            if ( i < endByte ) {
                byte3 = pIn[i++] & 0x0FF;
            }

            outBuff[j++] = ALPHABET[(byte1 >>> 2)];

            outBuff[j++] = ALPHABET[ ( ( byte1 & 0x03 ) << 4 ) | (byte2 >>> 4 ) ];

            // Positions past the encoded data are padded with '='
            outBuff[j] = ( j < dataLength ? ALPHABET[ ( ( byte2 & 0x0F ) << 2 ) | ( byte3 >>> 6 ) ] : '=' );
            j++;

            outBuff[j] = ( j < dataLength ? ALPHABET[ byte3 & 0x3F ] : '=' );
            j++;

        }
        return outBuff;
    }
}
