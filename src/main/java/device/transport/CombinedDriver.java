/*
 * Wraps three chip drivers as one SerialDriver: openPort tries them in a fixed order and keeps the
 * one that ended the search in active, which then receives I/O, timeout, line and flush calls.
 * Listener and close calls go to all three, while cancel and state queries touch only active.
 */
package device.transport;

import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;

/**
 * Composite driver over {@link FtdiDriver} (FT232R),
 * {@link MaresDriver} (CP210x) and {@link Pl2303Driver}.
 * openPort tries each in turn and keeps the one that answered.
 */
public class CombinedDriver implements SerialDriver
{
    public FtdiDriver ftdiDriver;
    public MaresDriver maresDriver;
    public Pl2303Driver pl2303Driver;
    public ProgressView logger=null;

    /** Driver actually attached after open() succeeds. */
    public SerialDriver active;

    public CombinedDriver(FtdiDriver ftdi, MaresDriver mares, Pl2303Driver pl2303, ProgressView logger)
    {
        this.ftdiDriver = ftdi;
        this.maresDriver = mares;
        this.pl2303Driver = pl2303;
        this.logger = logger;
    }

    /** Clears the listener on all drivers. */
    @Override
    public void clearListener(DiveComputerInterface dc)
    {
        // BaseDriver.clearListener ignores its argument and nulls the field, so each sub-driver
        // drops whatever listener it held.
        ftdiDriver.clearListener(dc);
        pl2303Driver.clearListener(dc);
        maresDriver.clearListener(dc);
    }

    /**
     * There is no null check on active, so this and the other forwarding calls need openPort to
     * have run first.
     */
    @Override
    public void setReadTimeout(int ms)
    {
        active.setReadTimeout(ms);
    }

    @Override
    public void setDtr(boolean val)
    {
        active.setDtr(val);
    }

    @Override
    public void close()
    {
        ftdiDriver.close();
        maresDriver.close();
        pl2303Driver.close();
        logger.dismiss();
    }

    @Override
    public void cancel()
    {
        // Only active is flagged, so before any openPort this does nothing.
        if (active != null) active.setCancelled(true);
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
        // Gives 0 for FTDI, 1 for Mares and 2 otherwise, which includes PL2303 and a null active.
        return active == ftdiDriver ? 0 : (active == maresDriver ? 1 : 2);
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
    public void setListener(DiveComputerInterface dc)
    {
        // Must be set on all three before openPort, because BaseDriver.openPort passes the
        // listener to attachListener and returns -1 if it is refused.
        ftdiDriver.setListener(dc);
        pl2303Driver.setListener(dc);
        maresDriver.setListener(dc);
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

    @Override
    public int openPort(int baudRate, int deviceHeaderSize, int startMode)
    {
        // Try in order: MaresDriver, FtdiDriver, Pl2303Driver
        ftdiDriver.setCancelled(false);
        maresDriver.setCancelled(false);
        pl2303Driver.setCancelled(false);

        try
        {
            int rt=maresDriver.openPort(baudRate, deviceHeaderSize, startMode);
            active=maresDriver;

            // The codes -1 (listener refused), 9508 (probe reported a change) and 9500 (probe
            // passed) stop the chain, and others such as 9509 or 9501 move on to the next driver.
            // Example: Mares gives 9509 with no 10C4:EA60 device and FTDI gives 9500, so active
            // stays FTDI.
            if(rt!=-1 && rt!=9508 && rt!=9500)
            {
                rt=ftdiDriver.openPort(baudRate, deviceHeaderSize, startMode);
                active=ftdiDriver;
                if(rt!=-1 && rt!=9508 && rt!=9500)
                {
                    rt=pl2303Driver.openPort(baudRate, deviceHeaderSize, startMode);
                    // active stays on PL2303 even if it also fails, and its status is returned.
                    active=pl2303Driver;
                }
            }
            // On 9500 the active driver's attemptOpen runs again and its status is returned.
            // PL2303 has no override, so it yields the base 9500.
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
        // Reached only after a catch block has logged the error type and message.
        return 9501;
    }

    @Override public int getLastStatus() { return -1; }
    @Override public boolean isReady() { return false; }
    @Override public void setBreak(boolean val) { active.setBreak(val); }

    @Override public void setCancelled(boolean val) {}
    @Override public int attemptOpen(int baudRate, int deviceHeaderSize, int startMode) { return 9500; }

    @Override public String getName2() { return ""; }

    /**
     * Logged as the header line before the final attemptOpen and in each error report.
     */
    public String getProtocolName() {
        return "FTcom";
    }
    @Override public boolean isPending() { return false; }
    @Override public boolean isAborted() { return false; }

}
