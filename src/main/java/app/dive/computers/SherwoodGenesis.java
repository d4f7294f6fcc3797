package app.dive.computers;

import device.transport.SerialDriver;

public class SherwoodGenesis extends OceanicProtocol
{

	public SherwoodGenesis(SerialDriver driver)
	{
		super(driver);
		setComputerName("Sherwood, Genesis, Hollis");
	}

	@Override
	public int getInterfaceCode()
	{
		// Only the interface code differs from OceanicProtocol. Everything else is inherited.
		return 9510;
	}

}
