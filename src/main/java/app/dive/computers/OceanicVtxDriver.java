/*
 * Adapts the OceanicProtocol driver to a model that needs a separate identification command at
 * 115200 baud when the port reports a pending state. The port's aborted and pending flags decide
 * both whether a reset is needed and whether the link counts as Bluetooth LE, and the two answers
 * are always opposite.
 */
package app.dive.computers;

import device.transport.SerialDriver;

public class OceanicVtxDriver extends OceanicProtocol {
    public OceanicVtxDriver(SerialDriver serialDriver) {
        super(serialDriver);
        setComputerName("Oceanic Vtx");
    }

    @Override
    public int getBaudRate() {
        return 115200;
    }

    @Override
    public int getIdentLength() {
        // Without a pending port the base class identification is used unchanged.
        if (!this.port.isPending()) {
            return super.getIdentLength();
        }
        if (!isTestMode()) {
            byte[] command = this.commandBuffer;
            command[0] = -51;
            command[1] = 64;
            command[2] = 0;
            command[3] = 1;
            command[4] = -124;
            command[5] = 0;
            return readPacketsWithRetry(command, 6, this.memoryBuffer, 17, 1);
        } else if (com == 2) {
            return 0;
        } else {
            return readDumpFile(this.memoryBuffer, 1, 16) + 1;
        }
    }

    @Override
    public boolean needsReset() {
        // A reset is needed only when the port is neither aborted nor pending, the exact opposite
        // of isBluetoothLe.
        return !this.port.isAborted() && !this.port.isPending();
    }

    @Override
    public boolean isBluetoothLe() {
        return this.port.isAborted() || this.port.isPending();
    }
}
