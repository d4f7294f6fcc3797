package app.dive;

import java.util.Vector;

@SuppressWarnings("serial")
public class NamedList extends Vector<PlaceGroup> {  
  
  public NamedList() {
	  
  }
  
  // true if an entry with this name is already in the list
  public boolean containsName(String name) {
    for (int i=0; i<size();i++) {
      // Matches names exactly and case-sensitively. An entry with a null name throws
      // NullPointerException.
      if (this.get(i).name.equals(name)) return true;
    }
    return false;
  }
  
  @Override
  public boolean add(PlaceGroup e) {
	  super.add(e);
	  return true;  
  }
}
