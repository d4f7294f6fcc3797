package app.dive;

import java.util.Vector;

@SuppressWarnings("serial")
public class ExpandableNodeList extends Vector<ExpandableNode> {  
  
  public ExpandableNodeList() {

  }
  
  // true if a node with this title is already in the list
  public boolean containsName(String name) {
    for (int i=0; i<size();i++) {
      // Matches titles exactly and case-sensitively. A node with a null title throws
      // NullPointerException.
      if (this.get(i).title.equals(name)) return true;
    }
    return false;
  }  

  @Override
  public boolean add(ExpandableNode e) {
	  super.add(e);
	  return true;
  }
}
