package app.dive.computers;

import android.os.SystemClock;

import app.dive.ComputerCatalog;
import device.transport.SerialDriver;

/**
 * Stands in for a HeinrichsWeikamp OSTC 2N on its USB serial cable (the SerialDriver that OstcTwoNDriver writes
 * to and reads from): it answers the download command 0x61 with the memory image it is given, in chunks of
 * the size the driver asks for. Without an image it is a device that never answers: each read waits the read
 * timeout and returns 0. Tests put it in the driver's port field.
 */
public class OstcCableStandIn implements SerialDriver {
    final byte[] image;
    byte[] reply;
    int sent;
    int timeout = 1000;
    boolean cancelled;
    public int requests;

    public OstcCableStandIn(byte[] image) {
        this.image = image;
    }

    @Override public int openPort(int baudRate, int parity, int kind) { cancelled = false; return 9500; }
    @Override public int attemptOpen(int baudRate, int parity, int kind) { return 9500; }

    @Override
    public boolean writeBytes(byte[] buffer, int len) {
        if (len > 0 && buffer[0] == 0x61) {
            requests++;
            reply = image;
            sent = 0;
        }
        return true;
    }

    @Override
    public int readBytes(byte[] buffer, int len) {
        if (reply == null || sent >= reply.length) {
            SystemClock.sleep(timeout);
            return 0;
        }
        int n = Math.min(len, reply.length - sent);
        System.arraycopy(reply, sent, buffer, 0, n);
        sent += n;
        return n;
    }

    @Override public void setReadTimeout(int ms) { timeout = ms; }
    @Override public ProgressView getLogger() { return ComputerCatalog.settings; }
    @Override public void cancel() { cancelled = true; }
    @Override public void setCancelled(boolean b) { cancelled = b; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public boolean isFinished() { return cancelled; }
    @Override public void close() { reply = null; }
    @Override public void setListener(DiveComputerInterface dc) { }
    @Override public void clearListener(DiveComputerInterface dc) { }
    @Override public void setBreak(boolean b) { }
    @Override public void setDtr(boolean b) { }
    @Override public void flush() { }
    @Override public boolean isReady() { return false; }
    @Override public int getLastStatus() { return -1; }
    @Override public String getName2() { return ""; }
    @Override public int getActiveIndex() { return 0; }
    @Override public boolean isPending() { return false; }
    @Override public boolean isAborted() { return false; }
}
