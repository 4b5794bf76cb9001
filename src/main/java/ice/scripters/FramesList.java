/*
 * Gives scripts the list of a window's frames. The count, the index lookup and the name lookup all
 * read the child viewports of window.theView. Each child found is returned through
 * WindowObj.getWindowObj, and null is returned when no such child exists.
 */
package ice.scripters;

import ice.storm.DynamicList;
import ice.storm.Viewport;

public final class FramesList extends DynamicList {
	WindowObj window;
	
	FramesList(WindowObj window) {
		this.window = window;
	}
	protected int getLength() {
		return window.theView.getChildrenCount();		
       }
	   
	WindowObj getFrameByIndex(int index) {
		Viewport v=window.theView.getChildByIndex(index);
		if (v!=null) {
			return WindowObj.getWindowObj(v,window.storm);
		} else { 
			return null;
		}
	}

	protected Object script_item(int index) {
		return getFrameByIndex(index);
	}
	/**
	 * Only immediate children are matched by name; frames nested deeper are not searched.
	 */
	public WindowObj getFrameByName(String name) {
        Viewport v=window.theView.findImmediateChild(name);
		if (v!=null) {
			return WindowObj.getWindowObj(v,window.storm);
		} else { 
			return null;
		}

	}
    
	protected Object script_namedItem(String name) {
		return getFrameByName(name);
    }
    
	public String toString() {
		return "[FramesList: "+window.theView.getChildrenCount()+"]";
	}
}
