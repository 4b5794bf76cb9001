/*
 * Growable array of nodes filled through append and used as a snapshot list; scripts can index it,
 * but named lookup returns null.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DFlatList extends DynamicList implements NodeList {

  private DNode[] nodes;
  private int numNodes;
  
  DFlatList() {
  }
  
  void append(DNode n) {
    if(nodes == null) nodes = new DNode[4];
    nodes[numNodes++] = n;
    // Grows as soon as the array fills, so a free slot is always ready for the next append; the
    // fourth append grows 4 slots to 8.
    if(nodes.length == numNodes) {
      DNode[] newNodes = new DNode[nodes.length * 2];
      System.arraycopy(nodes, 0, newNodes, 0,  nodes.length);
      nodes = newNodes;
    }  
  }
  
  int indexOf(DNode n) {
    if(nodes == null) return -1;
    for(int i = 0; i < numNodes; i++) {
      if(nodes[i] == n) return i;
    }
    return -1;
  }
  
  public Node item(int index) {
    if(index < 0 || index >= numNodes) return null;
    return nodes[index];
  }

  protected Object script_item(int index) {
    return item(index);
  }
  
  protected Object script_namedItem(String name) {
    return null;
  }
  
  
  public int getLength() {
    return numNodes;
  }

}
