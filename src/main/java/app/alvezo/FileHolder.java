/*
 * Holds a RandomAccessFile, null until assigned, next to a dedicated lock object.
 */
package app.alvezo;

import java.io.RandomAccessFile;

public class FileHolder {
    public RandomAccessFile file = null;
    public Object lock = new Object();
}
