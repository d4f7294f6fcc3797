package app.dive;

import java.util.Vector;

@SuppressWarnings("serial")
public class TankList extends Vector<DiveGroup> {
	 
  public TankList() {
     
  }
  
  @Override
  public boolean add(DiveGroup e) {
	  // Appends at the end and always returns true, even for duplicates.
	  super.add(e);
	  return true;
  }
}
