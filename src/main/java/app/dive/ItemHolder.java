/*
 * Pairs a dive computer entry with a display name and list position; rank stays 0 unless set
 * directly.
 */
package app.dive;

import app.dive.computers.DiveComputerBase;

public class ItemHolder {

	public String  name  = null;
	public DiveComputerBase entry = null;
	public int     position = 0;
	public int     rank = 0;
	
	public ItemHolder( String name, DiveComputerBase entry, int position ) {
		this.name  = name;
		this.entry = entry;
		this.position = position;
	}
	
};
