package ice.scripters.js;

import org.mozilla.javascript.Scriptable;

/**
 * The scope of code that runs in an element, such as an event handler: names are looked up
 * through its parent scope (the element, its document, the window), and what the code declares
 * at its top level goes to the window, since a new scope is made for every run.
 */
class EventHandlerScope implements Scriptable {
	private final Scriptable window;
	private Scriptable parent;

	EventHandlerScope(Scriptable windowWrap) {
		window = windowWrap;
	}

	public String getClassName() {
		return "EventHandlerScope";
	}

	public boolean has(String name, Scriptable start) {
		return false;
	}

	public boolean has(int index, Scriptable start) {
		return false;
	}

	public Object get(String name, Scriptable start) {
		return NOT_FOUND;
	}

	public Object get(int index, Scriptable start) {
		return NOT_FOUND;
	}

	public void put(String name, Scriptable start, Object value) {
		window.put(name, window, value);
	}

	public void put(int index, Scriptable start, Object value) {
		window.put(index, window, value);
	}

	public void delete(String name) {
	}

	public void delete(int index) {
	}

	public Scriptable getPrototype() {
		return null;
	}

	public void setPrototype(Scriptable prototype) {
	}

	public Scriptable getParentScope() {
		return parent;
	}

	public void setParentScope(Scriptable parent) {
		this.parent = parent;
	}

	public Object[] getIds() {
		return new Object[0];
	}

	public Object getDefaultValue(Class hint) {
		return window.getDefaultValue(hint);
	}

	public boolean hasInstance(Scriptable instance) {
		return false;
	}
}
