/*
 * Reads the ident block and the memory of a dive computer over a 9600-baud serial line with parity
 * 0. Each read first checks isTestMode() and, if set, fills the buffer from a dump file, falling
 * back to the live link when that throws. Live reads send short commands from commandBuffer via
 * readPacketsWithRetry into memoryBuffer, and each 16-byte block is checked against a one-byte
 * checksumSum before it is used.
 */
package app.dive.computers;

import device.transport.SerialDriver;

//
// Device driver for Oceanic Versa Pro, Pro Plus 2, VT Pro and related models (Veo protocol)
//

public class OceanicVeoLink extends OceanicReactProDecoder {

    public OceanicVeoLink(SerialDriver serialDriver) {
        super( serialDriver );
        setComputerName("OCEANIC Versa Pro, Pro Plus 2, VT Pro, AERIS Atmos 2, Atmos ai, Elite, SHERWOOD Wisdom");
    }

    // read the ident block; returns its length, or 0 on error
    @Override
    public int getIdentLength() {
        if (isTestMode()) {
            try {
                // In test mode the 16 ident bytes go to memoryBuffer positions 1-16 and 17 is
                // returned, the same layout as the live read.
                return readDumpFile(memoryBuffer, 1 , 16) + 1;
            } catch (Exception e) {
            }
        }
        byte buf[] = commandBuffer;

        int l;

        // The init command 0x55 0x00 is sent before the ident request 0x90 0x00.
        sendInitCommand();

        buf[0] = (byte) 0x90;
        buf[1] = (byte) 0x00;

        // The 18-byte reply holds a leading byte, the 16 ident bytes at positions 1-16, and the
        // checksum at position 17.
        l = readPacketsWithRetry(buf, 2, memoryBuffer, 18, 1);
        if (l != 18) {
            log("    gV l=%d/%d err1\r\n", l, 9);
            return 0;
        }

        // last byte is the checksum of the 16 ident bytes
        if (memoryBuffer[17] != checksumSum(memoryBuffer, 1, 16, (byte) 0x0000)) {
            log("    gV l=%d err2 crc\r\n", l);
            return 0;
        }

        // got good ident block
        return 17;
    }


    // read block of memory. start address and length must be multiples of 16
    @Override
    public int readMemory(int address, byte buffer[],  int offset, int length) {
        int r;
        int n = 0;
        int addr;
        int nBlock;

        if (isTestMode()) {
            try {
                n=readDumpFile(buffer,offset,length);
                return n;
            } catch (Exception e) {
            }
        }

        log("rmem2 off=%X, s=%X\r\n", offset,length);

        // Unaligned requests return 0 before anything is sent.
        if ((address % 16 != 0) || (length % 16 != 0)) {
            return 0;
        }

        // command: 0x20, first block number (2 bytes, little endian),
        // last block number (2 bytes, little endian), 0x00

        byte[] cmd = commandBuffer;
        cmd[0] = (byte) 0x20;


        cmd[1] = (byte) 0x00;
        cmd[2] = (byte) 0x00;
        cmd[3] = (byte) 0x00;
        cmd[4] = (byte) 0x00;
        cmd[5] = (byte) 0x00;


        // read up to 4 blocks of 16 bytes per request
        while (n < length) {
            if (port.isFinished()) break;
            // Example: address 0x40 with length 0x70 is 7 blocks. The first request covers blocks
            // 4 to 7; address then becomes 0x80 and the second request covers blocks 8 to 10.
            nBlock = (length - n) / 16;
            if (nBlock > 4) nBlock = 4;
            addr = address / 16;
            int lastBlock = addr + nBlock - 1;

            cmd[1] = (byte) (addr & 0xFF);
            cmd[2] = (byte) ((addr >> 8) & 0xFF);

            cmd[3] = (byte) (lastBlock & 0xFF);
            cmd[4] = (byte) ((lastBlock >> 8) & 0xFF);

            // The reply holds one leading byte followed by 17 bytes per block (16 data, 1
            // checksum), so 4 blocks give 69 bytes.
            r = nBlock*(16 + 1)+1;


            int m = readPacketsWithRetry(cmd, 6, memoryBuffer, r, 1);
            log("  rmem2 a=%X, o=%X, n=%d, rd=%d\r\n", address, offset + n, n, m);
            // Any short reply or bad checksum returns 0, dropping blocks already copied. Only
            // port.isFinished() ends the loop early with a partial count.
            if (m != r) {
                return 0;
            }
            int l=0;
            for (int bl=0; bl < nBlock; bl++) {
                // check crc
                if (memoryBuffer[l+17] != checksumSum(memoryBuffer, l+1, 16, (byte) 0x0000)) {
                    log("    rmem2 l=%d err1 crc\r\n", m);
                    return 0;
                }

                // copy block to ret_mem
                DiveComputerBase.copyBytes(memoryBuffer, l+1, buffer, n+offset, 16);
                writeDump(buffer, (n+offset), 16);
                n+=16;

                // advance source index
                l+=16+1;
                // advance destination address
                address+=16;
            }
        }
        return n;
    }


    public final void sendInitCommand() {
        byte buf[] = commandBuffer;

        buf[0] = 0x55;
        buf[1] = 0x00;

        issueCommandAndReceiveResponse(buf, 2, memoryBuffer, 13, 1, 0x5A); // 13 bytes response
    }


    @Override
    public void enableInterface(boolean value) {
        // Enabling clears DTR and break; disabling sets both.
        port.setDtr( !value );
        port.setBreak( !value );
    }

    @Override
    public int readResponse(byte buffer[],  int offset, int ltr) {
        // Each pass reads whatever is available. Reading stops at ltr bytes, when the port reports
        // finished, or after more than getRetryLimit() empty reads in a row with a pause of 15
        // between them; the counter resets when data arrives.
        int timeout=0;
        int l=0;
        int n;
        do {
            n = port.readBytes(readBuffer, readBuffer.length);
            if (n > 0) {
                for (int i = 0; i < n; i++)
                    buffer[l + offset + i] = readBuffer[i];
                l += n;
                timeout=0;
            } else {
                timeout++;
                pause(15);
            }
        } while (!port.isFinished() && l < ltr && timeout <= getRetryLimit());
        log("rDatVt il=%d, l=%d, tr=%d %02X%02X%02X\r\n", ltr, l, timeout, buffer[0], buffer[1], buffer[2]);
        return  l;
    }


    @Override
    public String getFilePrefix() {
        return "oceanic_veo_";
    }

    @Override
    public int getParity() {
        return 0;
    }

    @Override
    public int getRetryLimit() {
        return 25;
    }

    @Override
    public int getBaudRate() {
        return 9600;
    }
}
