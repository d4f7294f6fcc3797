/*
 * Names the computer Mares SmartAir and reports 1048576 bytes of memory, inheriting all protocol
 * handling from MaresSmart.
 */
package app.dive.computers;

import device.transport.SerialDriver;

public class MaresSmartAirDriver extends MaresSmart {

  public MaresSmartAirDriver(SerialDriver port)
  {
    super(port);
    setComputerName("Mares SmartAir");
  }

  @Override
  public int getMemorySize()
  {
    return 1048576;
  }
}
