package ice.scripters.js;

import ice.storm.DynamicObject;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Rhino view of a DynamicObject. A name is its dynamic value, else its slot; what the script
 * sets goes to the dynamic value, else to a slot. The wrapper keeps nothing of its own, so any
 * number of them may stand for one object, and two of them are equal in scripts when they wrap
 * the same object.
 */
class JS_Dynamic implements Scriptable, Wrapper {
	final DynamicObject dynamic;
	final TheScripter	scripter;
	private Scriptable prototype, parent;

	JS_Dynamic(DynamicObject dyn, TheScripter s) {
		dynamic = dyn;
		scripter = s;
	}

	JS_Dynamic(DynamicObject dyn, TheScripter s, Scriptable parentScope) {
		this(dyn, s);
		parent = parentScope;
	}

	public Object unwrap() {
		return dynamic;
	}

	public String getClassName() {
		return "Object";
	}

	public boolean has(String name, Scriptable start) {
		return dynamic.hasDynamicValue(name, scripter.env) || dynamic.hasSlot(name, scripter.env);
	}

	public boolean has(int index, Scriptable start) {
		return dynamic.hasSlot(index, scripter.env);
	}

	public Object get(String name, Scriptable start) {
		Object r = scripter.queryField(this, dynamic, name);
		if (r == Scriptable.NOT_FOUND) {
			r = scripter.querySlot(this, dynamic, name);
		}
		return r;
	}

	public Object get(int index, Scriptable start) {
		return scripter.querySlot(this, dynamic, index);
	}

	/**
	 * A value for another object (this wrapper is its prototype) goes to that object.
	 */
	public void put(String name, Scriptable start, Object value) {
		if (start != this) {
			start.put(name, start, value);
			return;
		}
		if (dynamic.setDynamicValue(name, value, scripter.env) != DynamicObject.SETD_NOT_FOUND) {
			return;
		}
		if (!dynamic.readOnlySlots()) {
			dynamic.setSlot(name, value, scripter.env);
		}
	}

	public void put(int index, Scriptable start, Object value) {
		if (start != this) {
			start.put(index, start, value);
			return;
		}
		if (!dynamic.readOnlySlots()) {
			dynamic.setSlot(index, value, scripter.env);
		}
	}

	public void delete(String name) {
		dynamic.deleteSlot(name);
	}

	public void delete(int index) {
		dynamic.deleteSlot(index);
	}

	public Scriptable getPrototype() {
		return prototype;
	}

	public void setPrototype(Scriptable prototype) {
		this.prototype = prototype;
	}

	public Scriptable getParentScope() {
		return parent;
	}

	public void setParentScope(Scriptable parent) {
		this.parent = parent;
	}

	public Object[] getIds() {
		return dynamic.getEnumeratableIds(scripter.env, 0);
	}

	/**
	 * True as a boolean, else the object's script string: "" + location gives the href.
	 */
	public Object getDefaultValue(Class hint) {
		if (hint == ScriptRuntime.BooleanClass)
			return Boolean.TRUE;
		return dynamic.script_toString();
	}

	public boolean hasInstance(Scriptable instance) {
		return false;
	}
}
