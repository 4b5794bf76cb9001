/*
 * Presents an element's attributes as a DOM named-node map and offers the same operations to
 * scripts. Every lookup, insertion, removal, indexed access and count is passed to the owning
 * DElement, so the map stores no attributes of its own and always reflects the element's current
 * state. Script calls go through toDynamicId, which turns a member name into a masked id. Method
 * ids are dispatched to the DOM methods, reading a method name returns a wrapper, writing to one
 * is ignored, and unknown names fall through to DynamicList. The namespace-aware operations return
 * null.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DAttrMap extends DynamicList  implements NamedNodeMap{

  /**
   * Owning element; set once in the constructor and consulted on every call.
   */
  protected DElement element;
  
  protected DAttrMap(DElement element)
  {
    this.element = element;
  }
  
  public Node getNamedItem(java.lang.String name)
  {
    return element.getAttributeNode(name);
  }


  public Node setNamedItem(Node node)
  {
    // Only DAttr nodes can be attached; any other Node returns null and leaves the element
    // unchanged.
    if(node instanceof DAttr) {
      return element.setDAttr((DAttr)node, true);
    }
    return null;
  }


  public Node removeNamedItem(java.lang.String name)
  {
    // The name is mapped to an attribute id first, because the element removes attributes by id
    // rather than by name.
    return element.removeDAttr(element.attrNameToId(name), true);
  }


  public Node item(int index)
  {
    return element.getDAttrFromIndex(index);
  }


  protected Object script_item(int index)
  {
    // Scripted index and name access reuse item and getNamedItem, so scripts and Java callers see
    // the same attributes.
    return item(index);
  }


  protected Object script_namedItem(String name)
  {
    return getNamedItem(name);
  }


  public int getLength()
  {
    return element.getDAttrCount();
  }


  public Node getNamedItemNS(java.lang.String namespaceURI, java.lang.String localName)
  {
    return null;
  }


  public Node setNamedItemNS(Node node)
  {
    return null;
  }


  public Node removeNamedItemNS(java.lang.String namespaceURI, java.lang.String localName)
  {
    return null;
  }
 
  
  //***************************************************************
  //***************************************************************
  //**               D  Y  N  A  M  I  C                         **
  //***************************************************************
  //***************************************************************
  // Ids with bit 0x4000 set are methods, ids with bit 0x8000 set are properties.
  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    // Unknown names map to 0, which has neither mask bit, so they go to the superclass.
    int id = toDynamicId(name);
    if((id & METHOD_MASK) != 0) {
      return execDynamicMethod( id & ~METHOD_MASK, args, env);
    }
    return super.execDynamicMethod(name, args, env);
  }
  
  public Object getDynamicValue(String name, DynEnv env) {
    int id = toDynamicId(name);
    if((id & METHOD_MASK) != 0) {
      // Reading a method name yields a callable wrapper from the environment instead of running
      // the method.
      return env.wrapMethod(this, name);
    } else if((id & FIELD_MASK) != 0) {
      return null;
    }
    return super.getDynamicValue(name, env);
  }
  
  public int setDynamicValue(String name, Object value, DynEnv env) {
    int id = toDynamicId(name);
    if((id & METHOD_MASK) != 0) {
      // Assigning to a method name is ignored, so scripts cannot replace these methods.
      return SETD_IGNORE;
    } else if((id & FIELD_MASK) != 0) {
      return SETD_IGNORE;
    }
    return super.setDynamicValue(name, value, env);
  }
  
  private Object getDynamicValue(int id) {
    return null;
  }
  
  private int setDynamicValue(int id, Object value, DynEnv env) {
    return SETD_IGNORE;
  }
  
  private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
    switch(id) {
      case Method_getNamedItem:
        return getNamedItem(env.toStr(args, 0));
      case Method_getNamedItemNS:
        return getNamedItemNS(env.toStr(args, 0), env.toStr(args, 1));
      case Method_setNamedItem:
        // toNative unwraps the script argument, and the cast requires a Node; any other object
        // throws ClassCastException.
        return setNamedItem((Node)env.toNative(args, 0));
      case Method_setNamedItemNS:
        return setNamedItemNS((Node)env.toNative(args, 0));
      case Method_removeNamedItem:
        return removeNamedItem(env.toStr(args, 0));
      case Method_removeNamedItemNS:
        return removeNamedItemNS(env.toStr(args, 0), env.toStr(args, 1));
    }
    return DynamicObject.VOID_MARK;
  }

  /**
   * Picks one candidate by length and, where needed, by first character, then confirms it with a
   * case-sensitive equals. For example "setNamedItem" has length 12 and starts with 's', which
   * gives Method_setNamedItem | METHOD_MASK, while "setNamedItEm" passes the same checks but fails
   * equals and returns 0.
   */
  private static int toDynamicId(String name) {
    int id = 0;
    String tncName = null;
    switch(name.length()) {
      case 12:
        switch(name.charAt(0)) {
          case 'g':
            { tncName = "getNamedItem"; id = Method_getNamedItem  | METHOD_MASK; } 
            break;
          case 's':
            { tncName = "setNamedItem"; id = Method_setNamedItem  | METHOD_MASK; } 
            break;
        }
        break;
      case 14:
        switch(name.charAt(0)) {
          case 'g':
            { tncName = "getNamedItemNS"; id = Method_getNamedItemNS  | METHOD_MASK; }
            break;
          case 's':
            { tncName = "setNamedItemNS"; id = Method_setNamedItemNS  | METHOD_MASK; } 
            break;
        }
        break;
      case 15:
        { tncName = "removeNamedItem"; id = Method_removeNamedItem  | METHOD_MASK; } 
        break;
      case 17:
        { tncName = "removeNamedItemNS"; id = Method_removeNamedItemNS  | METHOD_MASK; } 
        break;
    }
    if(tncName != null && tncName.equals(name)) return id;
    return 0;
  }

  private static final int Method_getNamedItem        = 1;
  private static final int Method_getNamedItemNS      = 2;
  private static final int Method_setNamedItem        = 3;
  private static final int Method_setNamedItemNS      = 4;
  private static final int Method_removeNamedItem     = 5;
  private static final int Method_removeNamedItemNS   = 6;

}
