/*
 * Pairs two transports as one SerialDriver. openPort tries the primary and, unless it stops the
 * search, the secondary, keeping the last one tried in active for I/O, line and timeout calls.
 * Listener and close calls go to both. When the secondary is active, openWithPort hands file
 * transfer to the dive computer's scanFiles instead of serial reads.
 */
package device.transport;

import app.dive.computers.DiveComputerBase;
import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;

/**
 * Primary + Secondary transport pair.
 *
 * openPort tries the primary first and falls back to the secondary.
 */
public class PairedDriver implements SerialDriver
{
    public MscBotTransport primary;
    public MtpTransport secondary;
    public SerialDriver active;
    public ProgressView logger=null;
    public PairedDriver(MscBotTransport primary, MtpTransport secondary, ProgressView logger)
    {
        this.primary = primary;
        this.secondary = secondary;
        this.logger = logger;
    }
    /** Clears the listener on both transports. */
    @Override
    public void clearListener(DiveComputerInterface dc)
    {
        // Sent to both transports, since which one becomes active is not known until openPort.
        primary.clearListener(dc);
        secondary.clearListener(dc);
    }
    @Override
    public void setListener(DiveComputerInterface dc)
    {
        primary.setListener(dc);
        secondary.setListener(dc);
    }

    @Override
    public void setReadTimeout(int ms)
    {
        // There is no null check on active, so this and the other forwarding methods need openPort
        // to have run first.
        active.setReadTimeout(ms);
    }
    @Override
    public void close() { primary.close(); secondary.close(); logger.dismiss();}
    @Override
    public void cancel()
    {
        if (active != null) {
            active.setCancelled(true);
        }
    }

    @Override
    public void flush()
    {
        if (active != null) active.flush();
    }

    @Override
    public boolean isFinished()
    {
        return active == null ? false : active.isFinished();
    }

    @Override
    public int getActiveIndex()
    {
        // Gives 0 for the primary and 1 otherwise, which includes a null active before any open.
        return active == primary ? 0 : 1;
    }

    @Override
    public ProgressView getLogger()
    {
        return logger;
    }

    @Override
    public boolean isCancelled()
    {
        return active == null ? false : active.isCancelled();
    }

    @Override
    public void setDtr(boolean b)
    {
        active.setDtr(b);
    }
    @Override
    public void setBreak(boolean b)
    {
        active.setBreak(b);
    }

    @Override
    public boolean writeBytes(byte[] buffer, int len)
    {
        return active.writeBytes(buffer, len);
    }

    @Override
    public int readBytes(byte[] buffer, int len)
    {
        return active.readBytes(buffer, len);
    }


    /**
     * Returns true when the secondary, not the primary, is the active transport.
     */
    public boolean isPrimaryActive() { return active == secondary; }
    /**
     * Returns -99 unless the secondary is active. Otherwise the first scanFiles call, started with
     * 0, produces the value passed as the first argument of the second call.
     */
    public int openWithPort(DiveComputerBase dc, int baudRate, String id, String[] list)
    {
        if (active == secondary)
        {
            // read the files straight from the MTP device: count them, then fetch them
            return dc.scanFiles(dc.scanFiles(0, id, list), id, list);
        }
        return -99;
    }

    @Override
    public int openPort(int baudRate, int deviceHeaderSize, int startMode)
    {
        // Try the primary first, then the secondary
        primary.setCancelled(false);
        secondary.setCancelled(false);

        try
        {
            int rt=primary.openPort(baudRate, deviceHeaderSize, startMode);
            active=primary;

            // As in CombinedDriver, -1, 9508 and 9500 end the search. Any other primary status,
            // such as 9501 after an exception, moves on to the secondary, which then stays active
            // even if it also fails.
            if(rt!=-1 && rt!=9508 && rt!=9500)
            {
                rt=secondary.openPort(baudRate, deviceHeaderSize, startMode);
                active=secondary;
            }
            // A 9500 from either transport leads to a second attemptOpen on the active one, and
            // that call's status is returned.
            if(rt==9500)
            {
                logger.appendLine(getProtocolName());

                logger.show();
                rt=active.attemptOpen(baudRate, deviceHeaderSize, startMode);
            }
            return rt;
        }
        catch(NoClassDefFoundError e)
        {
            logger.appendLine(getProtocolName());

            logger.showToast("comb NoClassDefFoundError\n");
            logger.showToast(e.getMessage());
            logger.showToast("\n");
        }
        catch(NoSuchMethodError e)
        {
            logger.appendLine(getProtocolName());

            logger.showToast("comb NoSuchMethodError\n");
            logger.showToast(e.getMessage());
            logger.showToast("\n");
        }
        catch (Exception e)
        {
            logger.appendLine(getProtocolName());

            logger.showToast("comb Exception\n");
            logger.showToast(e.getMessage());
            logger.showToast("\n");
        }
        // Reached only after a catch block has logged the error, so callers see 9501 for any
        // thrown open failure.
        return 9501;
    }

    @Override public int getLastStatus() { return -1; }
    @Override public boolean isReady() { return false; }

    @Override public void setCancelled(boolean val) {}
    @Override public int attemptOpen(int baudRate, int deviceHeaderSize, int startMode) { return 9500; }

    @Override public String getName2() { return ""; }

    public String getProtocolName() {
        return "FTcom";
    }
    @Override public boolean isPending() { return false; }
    @Override public boolean isAborted() { return false; }

}
