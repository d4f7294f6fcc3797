/*
 * Runs a dive-computer download over a serial transport through the PortReader interface. readInto
 * drives the protocol in order. It reads the model, then the start and end addresses, then writes
 * the last log time into the two time commands. Command A then returns the data length, which
 * sizes the log buffer, and command B streams the profile through repeated readDiveData calls. The
 * results live in shared fields that the PortReader getters report. BtDiveSession overrides the
 * framing methods (readOffset, sendCommand, readBytes, readDiveData) and reuses this sequence.
 */
package device.transport;

import android.util.Log;

import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import app.dive.computers.DiveComputerBase;
import app.dive.computers.ProgressView;

public class DiveSession implements PortReader {
    public DiveComputerBase log;
    public SerialDriver transport;
    public byte[] commandBuffer = new byte[32];

    public byte[] readBuffer = new byte[64];

    public byte[] responseBuffer = new byte[64];
    public int model = 0, startAddress=0, endAddress=0;
    public int timeNow = 0, dataLength=0, bytesRead = 0;


    public byte[] modelCommand = {0x00, 0x10};
    public byte[] readStartCommand = {0x00, 0x14};
    public byte[] readEndCommand = {0x00, 0x1A};
    public byte[] setTimeCommandA = {0x00, (byte)0xC6, 0x00, 0x00, 0x00, 0x00, 0x10, 0x27, 0x00, 0x00};
    public byte[] setTimeCommandB = {0x00, (byte)0xC4, 0x00, 0x00, 0x00, 0x00, 0x10, 0x27, 0x00, 0x00};


    public DiveSession(SerialDriver transport) {
        this.transport = transport;
        transport.setReadTimeout(200);

        // default time 2000-01-01 00:00:00
        DateTime dateTime = new DateTime();
        dateTime.year = 2000;
        dateTime.month = 1;
        dateTime.dayOfMonth = 1;
        dateTime.second = 0;
        dateTime.minute = 0;
        dateTime.hour = 0;
    }
    @Override
    public int readInto(DiveComputerBase parent, byte[] buffer, int lastLogTime)
    {
        log = parent;
        TimeUtil.currentLocalTimestamp();
        startAddress = 0;

        transport.setReadTimeout(200);
        model = readModel();

        if (model > 0) {
            getListener().showToast(String.format("#model: 0x%X\r\n", model));
            getListener().setMessage(" (" + parent.getModelName(model, 0) + ")");
        }

        // read
        sendCommand(readStartCommand, 1, 1);
        if (readBytes(responseBuffer, 0, 5) > 0) {
            // The four reply bytes are little-endian. Example: bytes 01 02 03 04 give 0x04030201.
            startAddress = responseBuffer[readOffset()+3] & 0xFF;
            startAddress = (startAddress<<8) + (responseBuffer[readOffset()+2] & 0xFF);
            startAddress = (startAddress<<8) + (responseBuffer[readOffset()+1] & 0xFF);
            startAddress = (startAddress<<8) + (responseBuffer[readOffset()+0] & 0xFF);
        }
        sendCommand(readEndCommand, 1, 1);
        if (readBytes(responseBuffer, 0, 5) > 0) {
            endAddress = responseBuffer[readOffset()+3] & 0xFF;
            endAddress = (endAddress<<8) + (responseBuffer[readOffset()+2] & 0xFF);
            endAddress = (endAddress<<8) + (responseBuffer[readOffset()+1] & 0xFF);
            endAddress = (endAddress<<8) + (responseBuffer[readOffset()+0] & 0xFF);

            // put the last log time into the data commands
            timeNow = TimeUtil.currentLocalTimestamp();
            // Runs only after endAddress and timeNow are set, because writeTimestamp depends on
            // both, and on model.
            writeTimestamp(lastLogTime);
        }

        dataLength = 0;
        sendCommand(setTimeCommandA, 1, 9);
        if (readBytes(responseBuffer, 0, 5) > 0) {
            dataLength = responseBuffer[readOffset()+3] & 0xFF;
            dataLength = (dataLength<<8) + (responseBuffer[readOffset()+2] & 0xFF);
            dataLength = (dataLength<<8) + (responseBuffer[readOffset()+1] & 0xFF);
            dataLength = (dataLength<<8) + (responseBuffer[readOffset()+0] & 0xFF);
            // If the length reply fails, dataLength stays 0 and no buffer is allocated here.
            // Whether the null check below fires then depends on what log.data already holds.
            dataLength += 4;

            // allocate data
            getListener().showToast(String.format("#data len=0x%X\r\n", dataLength));
            if (dataLength <= 0)
                return 0;
            // Adds headroom beyond dataLength: 4 bytes plus five 4-byte words.
            log.allocateData(dataLength+4+5*4);
        }
        if (log.data == null) {
            bytesRead = 0;
            return 9509;
        }

        // dive profile data
        transport.setReadTimeout(DiveComputerBase.isFastDownload() ? 50 : 200);
        sendCommand(setTimeCommandB, 1, 9);
        int bytesReceiced = 0;
        int bytesTotal = 0;
        do {
            bytesReceiced = readDiveData(bytesTotal);
            if (bytesReceiced > 0) {
                bytesTotal += bytesReceiced;
                if (dataLength > 0 && log.getDataSize() > 0)
                    getListener().setProgress(100 * bytesTotal / log.getDataSize());
            }
        } while (bytesReceiced > 0 && (bytesTotal < dataLength) && !transport.isFinished());

        getListener().showToast(String.format("startDis(%d): total=0x%X term=%d\r\n", bytesReceiced, bytesTotal, transport.isFinished() ? 1 : 0));
        int result = 9500;
        bytesRead = bytesTotal;

        return result;
    }

    public void writeTimestamp (int unixTimestamp)
    {
        int slot = 0;
        if (unixTimestamp > 0) {
            // these models count back from the end address
            if (model == 0x10 || model == 0x14 || model == 0x18 || model == 0x1C)
                slot = endAddress - (timeNow - unixTimestamp)*2;

            // others: seconds since 1990-01-01, times two
            else
                slot = (unixTimestamp - 631152000) * 2;
        }
        setTimeCommandA[2] = setTimeCommandB[2] = (byte)(slot & 0xFF);
        setTimeCommandA[3] = setTimeCommandB[3] = (byte)((slot >> 8) & 0xFF);
        setTimeCommandA[4] = setTimeCommandB[4] = (byte)((slot >> 16) & 0xFF);
        setTimeCommandA[5] = setTimeCommandB[5] = (byte)((slot >> 24) & 0xFF);
    }

    public int readOffset() {
        // The reply payload starts after one leading byte here; BtDiveSession returns 0 because
        // its readBytes already strips framing.
        return 1;
    }
    /**
     * These PortReader getters report session state (model, addresses, time, byte count), not port
     * settings.
     */
    @Override
    public int getBaudRate() {
        return model;
    }
    @Override
    public int getDataBits() {
        return startAddress;
    }
    @Override
    public int getStopBits() {
        return endAddress;
    }
    @Override
    public int getParity() {
        return timeNow;
    }
    @Override
    public int getTimeout() {
        return bytesRead;
    }

    public int readModel() {
        sendCommand(modelCommand, 1, 1);
        if (readBytes(responseBuffer, 0, 2)>0)
            model = responseBuffer[readOffset()] & 0xFF;
        return model;
    }

    public ProgressView getListener() {
        return transport.getLogger();
    }
    @Override
    public boolean isReady() {
        return false;
    }

    public boolean sendCommand(byte[] cmd, int start , int len)
    {
        // Always sends the full 32-byte buffer: a length byte, then len command bytes, then zero
        // padding. Example: modelCommand with start 1, len 1 gives [1, 0x10, 0, ...].
        commandBuffer[0] = (byte)len;

        int j=0;
        for (int i=1; i<commandBuffer.length; i++)
        {
            if (j<len) commandBuffer[i] = cmd[start + (j++)];
            else commandBuffer[i] = 0;
        }

        return transport.writeBytes(commandBuffer, commandBuffer.length);
    }

    public int readBytes(byte[] buffer, int offset, int dataLength)
    {
        int retry = 0;
        int bytesTotal = 0;
        do {
            int size = transport.readBytes(readBuffer, readBuffer.length);
            Log.i("square", String.format("rt=%d, cnt=%d, len=%d", retry, size, bytesTotal));
            getListener().showToast(String.format("rd: cnt=%d, off=%08X, len=%d\r\n", size, offset, dataLength));
            if (size > 0)
            {
                // Data always lands from index 0 of buffer (offset appears only in the status
                // text) and is clipped to the space left.
                int count = Math.min(size, buffer.length - bytesTotal);
                for (int i = 0; i < count; i++) {
                    buffer[i + bytesTotal] = readBuffer[i];
                }
                bytesTotal += count;
            }
            if (size < 0) retry++;
        } while (!transport.isFinished() && (bytesTotal < dataLength) && (bytesTotal < buffer.length) && (retry < 5));

        return bytesTotal;
    }

    public int readDiveData(int bytesTotal)
    {
        SerialDriver port = transport;
        int size = 0;
        int retry = 0;
        int bytesToRead = 0;
        int bytesRead = 0;

        do {
            size = port.readBytes(readBuffer, readBuffer.length);
            getListener().showToast(String.format("rdDive: cnt=%d, off=%08X\r\n", size, bytesTotal));
            // Only full 64-byte frames are used. Byte 0 gives the payload length, capped at 63 and
            // at the space left in log.data.
            if (size == readBuffer.length)
            {
                bytesToRead = readBuffer[0] & 0xFF;
                bytesToRead = Math.min(bytesToRead, readBuffer.length - 1);
                bytesToRead = Math.min(bytesToRead, Math.max(0, log.data.length - (bytesTotal + bytesRead)));
                if (bytesToRead > 0) {
                    System.arraycopy(readBuffer, 1, log.data, bytesTotal + bytesRead, bytesToRead);
                    bytesRead += bytesToRead;
                }
            }
            if (size < 0) retry++;
        } while (!port.isFinished() && (size < readBuffer.length) && (retry < 10));

        return bytesRead;
    }
}
