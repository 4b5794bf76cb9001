/*
 * Implements a form element that also serves as the collection of its own controls, for both Java
 * and script callers. The control list and the name table are rebuilt by record whenever the
 * document's mutation counter differs from the stamp taken at the last rebuild. record lists
 * controls registered through addHackElement first, then walks the form's subtree, skipping input,
 * select and text-area controls that belong to another form. submit can fire a cancelable event,
 * gathers each control's data into FormSubmitData and hands a POST loader or a GET URL to the
 * pilot context. reset likewise fires an event and resets the controls it recognizes.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.PilotContext;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

public class DFormElement extends DElement implements HTMLFormElement, NodeList, HTMLCollection {
  private PilotContext pc;
  private Vector controls;
  private HashArray named;
  /**
   * Value of doc.mutation at the last record; item, getLength, namedItem and the script lookups
   * rebuild when it differs.
   */
  private int mutation;
  /**
   * Controls attached through addHackElement; they are included even when they sit outside the
   * form's subtree, until they leave the document.
   */
  Vector hackedControls; 

  DFormElement(DDocument doc, int tagId, PilotContext pc) {
    this(doc, tagId);
    this.pc = pc;
  }
  
  protected DFormElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }
  
  /**
   * Starts at the node itself and returns the nearest ancestor with tag id 32 that is a
   * DFormElement, or null once the root is passed.
   */
  static DFormElement parentForm(DNode dnode) {
    DNode current = dnode;
    while(current != null) {
      if(current.tagId == 32 && (current instanceof DFormElement) ) {
        return (DFormElement)current;
      }
      current = current.parent;
    }
    return null;
  }
  
  void addHackElement(DElement e) {
    if(hackedControls == null) {
      hackedControls = new Vector();
    }
    // A repeated call does not list the element twice, but still sets its form again.
    if(!hackedControls.contains(e)) {
      hackedControls.addElement(e);
    }
    if(e instanceof DInputElement) {
      ((DInputElement)e).setHackForm(this);
    } else if(e instanceof DSelectElement) {
      ((DSelectElement)e).setHackForm(this);
    } else if(e instanceof DTextAreaElement) {
      ((DTextAreaElement)e).setHackForm(this);
    }
  }
  
  public HTMLCollection getElements() {
    return this;
  }
  
  private final void record() {
    // Builds into locals, assigns the fields only at the end and then takes the stamp, so the
    // cache is replaced in one step. Hacked controls are recorded first and so get the lowest
    // indexes.
    Vector controls = new Vector(10);
    HashArray named = new HashArray(Defs.NO_SYNCHRONIZATION);
    recordHackedControls(named, controls);
    record_r(this, named, controls);
    named.sealObject();  
    this.named = named;
    this.controls = controls;
    this.mutation = doc.mutation;
  }
  
  private void recordHackedControls(HashArray named, Vector controls) {
    if(hackedControls == null) {
      return;
    }
    for(int i = 0; i < hackedControls.size(); i++) {
      DNode n = (DNode)hackedControls.elementAt(i);
      DNode p = n;
      // Climbs until it reaches the document or runs out of parents; ending at null means the
      // control is detached.
      while(p != doc && p != null) {
        p = p.getParentDNode();
      }
      if(p == null) {
        // The control is no longer attached to this document; drop it.
        hackedControls.removeElementAt(i);
        // Steps back so the element that moved into slot i is still visited.
        i--;
      } else {
        recordFormControl(n, named, controls);
      } 
    }
  }
  
  /**
   * Pre-order depth-first walk, so subtree controls are listed in document order after the hacked
   * ones; the form itself is checked too.
   */
  private void record_r(DNode dnode, HashArray named, Vector controls) {
    recordFormControl(dnode, named, controls);
    DNode c = dnode.getFirstDChild();
    while(c != null) {
      record_r(c, named, controls);
      c = c.next;
    }
  }
  
  private void recordFormControl(DNode dnode, HashArray named, Vector controls) {
	  if(dnode instanceof DElement) {
		  DElement e = (DElement)dnode;
		  // Tag id 15 is counted in addition to whatever isFormControl accepts.
		  if(e.isFormControl() || e.tagId == 15) { 
		    // Skips a hacked control that is also found in the subtree, so it is listed once.
		    if(controls.contains(e)) {
		      return;
		    }
		    // Input, select and text-area elements are listed only when their form is this one;
		    // other control kinds skip this check.
		    if( e instanceof DInputElement ) {
		      if( ((DInputElement)e).getForm() != this ) {
		        return;
		      }
		    } else                   if( e instanceof DSelectElement ) {
		      if( ((DSelectElement)e).getForm() != this ) {
		        return;
		      }
		    } else                    if( e instanceof DTextAreaElement ) {
		      if( ((DTextAreaElement)e).getForm() != this ) {
		              return;
		      }
		    }
		    controls.addElement(e);
		    String name = e.getNameOrId();
		    if(name != null && name.length() > 0) {
		      // The first control with a name is stored directly; the second turns the entry into
		      // a DFlatList holding both, and later ones are appended. For example, three controls
		      // named "r" give a list of three in record order.
		      HashArray.Entry ce = named.ensureEntry(name);
		      Object value = ce.value;
		      if(value == Defs.NOT_FOUND) {
		        ce.value = e;
		        return;
		      }
		      // Several controls share this name: collect them in a list.
		      DFlatList nl;
		      if(value instanceof DElement) {
		        nl = new DFlatList();
		        nl.append((DElement)value);
		        ce.value = nl;
		      } else {
		        nl = (DFlatList)value;
		      }
		      nl.append(e);
		    }  
		  }
	  }
  }
  
  //***************************************************************
//***************************************************************
  //**                  I  T  E  M                               **
  //***************************************************************
  //***************************************************************
  // Index items
  //
  public Node item(int index) {
    // Refreshes the cache when stale; an out-of-range index returns null.
    if(doc.mutation != mutation) record();
    if(index < 0 || index >= controls.size() ) return null;
    return (Node)controls.elementAt(index);
  }
  
  public int getLength() {
    if(doc.mutation != mutation) record();
    return controls.size();
  }
  
  public Node namedItem(java.lang.String name) {
    if(doc.mutation != mutation) record();
    Object o = named.get(name);
    // For a shared name the Java API returns only the first control.
    if(o != null && o instanceof DFlatList) {
      o = ((DFlatList)o).item(0);
    }
    return (Node)o;
  }
  
  private Object script_namedItem(String name) {
    if(doc.mutation != mutation) record();
    // Unlike namedItem, this gives scripts the whole DFlatList when several controls share the
    // name.
    return named.get(name);
  }
  
  public String  getAcceptCharset() {
    return null;
  }
  
  public void setAcceptCharset(java.lang.String acceptCharset) {
  }
  
  public String getAction() {
    return getAttribute(5);
  }
  
  public void setAction(java.lang.String action) {
    setAttribute(5, action);
  }
  
  public String getEnctype() {
    // Always reports the URL-encoded type; no attribute is consulted.
    return "application/x-www-form-urlencoded";
  }
  
  public void setEnctype(java.lang.String enctype) {
  }
  
  public String getMethod() {
    return getAttribute(61);
  }
  
  public void setMethod(java.lang.String method) {
    setAttribute(61, method);
  }
  
  public String getTarget() {
    return getAttribute(108);
  }
  
  public void setTarget(java.lang.String target) {
    setAttribute(108, target);
  }
  
  /**
   * True when any control's attribute 111 equals "file", ignoring case; an item that is not a
   * DElement makes it return false at once.
   */
  boolean isFilePost() {
    HTMLCollection nl = getElements();
    for(int i = 0 ; i < nl.getLength(); i++) {
      DElement e = null;
      try {
        nl.item(i);
	e = (DElement)nl.item(i);
      } catch(ClassCastException cce) {
        return false;
      }
      if("file".equalsIgnoreCase(e.getAttribute(111))) {
        return true;
      }
    } 
    return false;
  }

  public void submit() {
    submit(false);
  }
  
  /**
   * When fireEvent is set, event 19 is dispatched first and a cancelled default stops the
   * submission; submit() without arguments skips the event.
   */
  public void submit(boolean fireEvent) {
    if(fireEvent) {
      DOMEvent event = new DOMEvent(19, this);
      doc.processEvent(event);
      if(event.cancelDefault) {
        return;
      }
    }
    boolean isfp = isFilePost();
    // Without a pilot context there is no window to send the form to.
    if(pc == null) return;
    String method = getAttribute(61);
    String target = getAttribute(108);
    // With no target attribute, the document's base target is used.
    if(target == null) target = doc.getBaseTarget();
    String action = getAttribute(5);
    if(action == null) action = "";
    else if( ! (method != null && method.equalsIgnoreCase("POST") ) ) {  //not post
      // For any method other than POST, the action's query part is dropped because the form data
      // become the new query: "find?x=1" is cut to "find", and GET later appends "?" and the form
      // data.
      int ai = action.indexOf('?');
      if(ai >= 0) {
        action = action.substring(0, ai);
      }
    }
    URL url = doc.resolveURL(action);
    // When the action resolves to no URL and starts with "javascript:", the raw string goes to the
    // pilot context without any form data.
    if(url == null && action.toLowerCase().startsWith("javascript:")) {
	  pc.renderContent(action, null, target);
	  return;
    }
    FormSubmitData fsd = new FormSubmitData(isfp, doc.charset);
    fillSubmitData(fsd);
    if(method != null && method.equalsIgnoreCase("POST")) { //POST
      // POST builds a loader on the resolved URL, lets the submit data prepare it and sets the
      // current location as referer.
      ContentLoader loader = new ContentLoader(url, null);
      fsd.prepareContentLoader(loader);
      loader.setReferer(doc.getCurrentLocation());
      pc.renderContent(loader, target, false);
    } else { // GET
      // GET uses the resolved URL's external form when there is one, and otherwise the raw action
      // string.
      if(url != null) {
        action = url.toExternalForm();
      }
      action = action + "?" + fsd.toLocationSearchPart();
      pc.renderContent(action, null, target);
    }
  }
  
  public void reset() {
    // Event 20 is dispatched first, and a cancelled default stops the reset.
    DOMEvent event = new DOMEvent(20, this);
    doc.processEvent(event);
    if(event.cancelDefault) {
      return;
    }
    HTMLCollection nl = getElements();
    for(int i = 0 ; i < nl.getLength(); i++) {
      DNode dn = ((DNode)nl.item(i));
      // Each control is reset by tag id and class; tag ids other than 15, 47, 71 and 82 are left
      // as they are.
      switch(dn.tagId){
        case 15 : case 47 :
          if(dn instanceof DInputElement) {
            ((DInputElement)dn).reset(); 
          }
          break;
        case 71 :
          if(dn instanceof DSelectElement) {
            ((DSelectElement)dn).reset();
          }
          break;
        case 82 :
          if(dn instanceof DTextAreaElement) {
            ((DTextAreaElement)dn).reset();
          }
          break;
      }
    } 
  }

  private void fillSubmitData(FormSubmitData fsd) {
    HTMLCollection nl = getElements();
    if(hackedControls != null) {
      // Having fewer listed controls than hacked ones forces a rebuild even when the stamp is
      // unchanged.
      if(nl.getLength() < hackedControls.size()) { 
        record();
        nl = getElements();
      }
    }
    for(int i = 0 ; i < nl.getLength(); i++) { 
      DNode dn = ((DNode)nl.item(i));
      // Only FormTypeElement controls add data, in list order.
      if(dn instanceof FormTypeElement) {
        ((FormTypeElement)dn).recordData(fsd);
      }
    } 
  }

  //***************************************************************
//***************************************************************
  //**               D  Y  N  A  M  I  C                         **
  //***************************************************************
  //***************************************************************
  // Ids with bit 0x4000 set are methods, ids with bit 0x8000 set are properties.
  public Object getSlot(int index, DynEnv env) {
    // Indexes within the control list return the control; any other index falls back to the
    // superclass.
    Node n = item(index);
    if(n != null) return n;
    return super.getSlot(index, env);
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    int id = toDynamicId(name);
    if((id & METHOD_MASK) != 0) {
      return execDynamicMethod( id & ~METHOD_MASK, args, env);
    }
    return super.execDynamicMethod(name, args, env);
  }
  
  public Object getDynamicValue(String name, DynEnv env) {
    // Lookup order is named controls, then img elements matched by namedItem, then methods and
    // properties, then the superclass, so a control named "action" hides the action property from
    // scripts.
    if(doc.mutation != mutation) record();
    Object o = named.get(name);
    if(o == null) {
      DNodeList nl = new DNodeList(this, "img");
      o = nl.namedItem(name);
    }
    if(o != null) return o;
    int id = toDynamicId(name);
    if((id & METHOD_MASK) != 0) {
      // name is a method
      return env.wrapMethod(this, name);
    } else if((id & FIELD_MASK) != 0) {
      // name is a property
      return getDynamicValue(id & ~FIELD_MASK);
    }
    return super.getDynamicValue(name, env);
  }
  
  public int setDynamicValue(String name, Object value, DynEnv env) {
    // Assignments do not consult named controls, so setting "action" always reaches the attribute
    // even when a control shares that name.
    int id = toDynamicId(name);
    if((id & METHOD_MASK) != 0) {
      // name is a method
      return SETD_IGNORE;
    } else if((id & FIELD_MASK) != 0) {
      return setDynamicValue(id & ~FIELD_MASK, value, env);
    }
    return super.setDynamicValue(name, value, env);
  }
  
  private Object getDynamicValue(int id) {
    switch(id){
      case PROPERTY_acceptCharset  : return getAcceptCharset();
      case PROPERTY_action         : return getAction();
      case PROPERTY_elements       : return getElements();
      case PROPERTY_enctype        : return getEnctype();
      case PROPERTY_length         : return DynEnv.wrapInt(getLength());
      case PROPERTY_method         : return getMethod();
      case PROPERTY_target         : return getTarget();
    }
    return null;
  }
  
  /**
   * Only the five writable properties are handled; writes to elements or length are ignored.
   */
  private int setDynamicValue(int id, Object value, DynEnv env) {
    switch(id) {
      case PROPERTY_acceptCharset  : setAcceptCharset(env.toStr(value)); return SETD_OK;
      case PROPERTY_action         : setAction(env.toStr(value)); return SETD_OK;
      case PROPERTY_enctype        : setEnctype(env.toStr(value)); return SETD_OK;
      case PROPERTY_method         : setMethod(env.toStr(value)); return SETD_OK;
      case PROPERTY_target         : setTarget(env.toStr(value)); return SETD_OK; 
    }
    return SETD_IGNORE;
  }

  private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
    switch(id) {
      case Method_item      : return item(env.toInt(args, 0));
      // Uses the script lookup, so several controls with one name come back as a list; submit here
      // fires no event.
      case Method_namedItem : return script_namedItem(env.toStr(args, 0));
      case Method_reset     : reset(); return DynamicObject.VOID_MARK;
      case Method_submit    : submit(); return DynamicObject.VOID_MARK;
    }
    return DynamicObject.VOID_MARK;
  }

  /**
   * One candidate per length, chosen among five by first letter at length 6, then a case-sensitive
   * equals; "method" gives PROPERTY_method | FIELD_MASK while "Method" gives 0.
   */
  private static int toDynamicId(String name) {
    int id = 0;
    String tncName = null;
    switch(name.length()) {
      case  4:
        tncName = "item"; id = Method_item | METHOD_MASK; 
        break;
      case  5:
        tncName = "reset"; id = Method_reset | METHOD_MASK; 
        break;
      case  6:
        switch(name.charAt(0)) {
          case 'a':
            tncName = "action"; id = PROPERTY_action | FIELD_MASK;
            break;
          case 'l':
            tncName = "length"; id = PROPERTY_length | FIELD_MASK;
            break;
          case 'm':
            tncName = "method"; id = PROPERTY_method | FIELD_MASK;
            break;
          case 's':
            tncName = "submit"; id = Method_submit | METHOD_MASK;
            break;
              
          case 't':
            tncName = "target"; id = PROPERTY_target | FIELD_MASK;
            break;
        }
        break;
      case  7:
        tncName = "enctype"; id = PROPERTY_enctype | FIELD_MASK;
        break;
      case  8:
        tncName = "elements"; id = PROPERTY_elements | FIELD_MASK;
        break;
      case  9:
        tncName = "namedItem"; id = Method_namedItem | METHOD_MASK;
        break;
      case 13:
        tncName = "acceptCharset"; id = PROPERTY_acceptCharset  | FIELD_MASK;
        break;
    }
    if(tncName != null && tncName.equals(name)) return id;
    return 0;
  }

  private static final int PROPERTY_acceptCharset  = 1;
  private static final int  PROPERTY_action	        = 2;
  private static final int  PROPERTY_elements	      = 3;
  private static final int  PROPERTY_enctype	      = 4;
  private static final int  PROPERTY_length	        = 5;
  private static final int  PROPERTY_method	        = 6;
  private static final int  PROPERTY_target	        = 7;

  private static final int  Method_item	            = 1;
  private static final int  Method_namedItem	      = 2;
  private static final int  Method_reset            = 3;
  private static final int  Method_submit           = 4;

}
