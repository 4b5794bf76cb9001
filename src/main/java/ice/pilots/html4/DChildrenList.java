/*
 * Gives a live view of a node's direct children, optionally limited to one tag; each count or
 * lookup walks the parent's child chain again, so changes to the children show up at once.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DChildrenList extends DynamicList implements NodeList {
  DNode parent;
  /**
   * 0 means no filter and is used for a null or "*" tag name; other names are resolved against the
   * document's default namespace.
   */
  int tagId;
  
  protected DChildrenList(DNode parent) {
    this(parent, null);
  }
  protected DChildrenList(DNode parent, String tagName) {
    this.parent = parent;
    if(tagName == null || "*".equals(tagName) ) {
      tagId = 0;
      return;
    }    
    this.tagId = Names.instance.getTagId(parent.doc.defaultNamespace, tagName);
  }
  public int getLength() {
    int result = 0;
    for(DNode r = parent.first; r != null; r = r.next) {
      if(tagId != 0 && tagId != r.tagId) continue;
      result++;
    }
    return result;
  }
  /**
   * Counts down only over matching children; a negative position or one past the end finishes the
   * walk with r null.
   */
  public Node item(int position) {
    DNode r = parent.first;
    for(; r != null; r = r.next) {
      if(tagId != 0 && tagId != r.tagId) continue;
      if(position == 0) return r;
      position--;
    }
    return r;
  }
  
  
//***************************************************************
  //***************************************************************
  //**               D  Y  N  A  M  I  C                         **
  //***************************************************************
  //***************************************************************

  protected Object script_item(int index) {
    return item(index);
  }
  
  protected Object script_namedItem(String name) {
    DNode r = parent.first;
    for(; r != null; r = r.next) {
      if( (tagId == 0 || tagId == r.tagId) && (r instanceof DElement) ) {
        String id = ((DElement)r).getIdOrName();
        if(id != null && id.equals(name)) {
          break;
        }
      } 
    } 
    return r;
  }

  protected Object script_tags(String name) {
    // The new view filters by the given name only, not by this list's filter.
    return new DChildrenList(parent, name);
  }
  
  
}
