package app.alvezo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file stream that records each read result in lastRead and keeps a running total: the array
 * reads add their result, the single-byte read adds one for each byte.
 */
public class CountingInputStream extends FileInputStream {
    public int totalBytesRead = 0;
    /**
     * Raw return value of the latest read call, including -1 at end of stream.
     */
    public int lastRead;

    public CountingInputStream(String path) throws FileNotFoundException {
        super(path);
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        lastRead = super.read(buffer, offset, byteCount);
        totalBytesRead += lastRead;
        return lastRead;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        lastRead = super.read(buffer);
        totalBytesRead += lastRead;
        return lastRead;
    }

    @Override
    public int read() throws IOException {
        lastRead = super.read();
        if (lastRead != -1) totalBytesRead++;
        return lastRead;
    }
}
