package ice.scripters.js;

import ice.storm.DynamicObject;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Rhino view of a DynamicObject that also exposes its Java members by reflection. Names resolve in
 * three layers: dynamic values, then Java members, then slots.
 */
public class DynamicWithReflection extends NativeJavaObject {
	protected DynamicObject dynamic;
	protected TheScripter	scripter;

	public DynamicWithReflection(Scriptable scope, DynamicObject o, TheScripter s) {
		super(scope, o, o.getClass());
		dynamic = o;
		scripter = s;
	}

	/**
	 * Returns true if the named property is defined.
	 *
	 * @param name the name of the property
	 * @param start the object in the prototype chain
	 *              where the property is being queried.
	 * @return true if and only if the property was found in the object
	 */
	public boolean has(String name, Scriptable start) {
		if (dynamic.hasDynamicValue(name, scripter.env) || dynamic.hasSlot(name, scripter.env)) {
			return true;
		}
		return super.has(name, start);
	}

	/**
	 * Returns true if the property index is defined.
	 *
	 * @param index the numeric index for the property
	 * @param start the object in the prototype chain
	 *              where the property is being queried.
	 * @return true if and only if the property was found in the object
	 */
	public boolean has(int index, Scriptable start) {
		if (dynamic.hasSlot(index, scripter.env)) {
			return true;
		}
		return super.has(index, start);
	}

	/**
	 * Get a named property from this object.
	 * Returns NOT_FOUND if the property doesn't exist.
	 *
	 * The dynamic value is tried first, then the reflected Java member,
	 * then the slot. "Function" is never found.
	 *
	 * @param name the name of the property
	 * @param start the object in the prototype chain
	 *        where the property is first looked for
	 * @return the value of the property, or NOT_FOUND
	 */
	public Object get(String name, Scriptable start) {
		// Returning NOT_FOUND for "Function" lets lookup go on past this object, even when the
		// wrapped object has a dynamic value, member or slot of that name.
		if (name.equals("Function"))
			return Scriptable.NOT_FOUND;

		// A dynamic value shadows a Java member of the same name.
		final Object dyn_value = dynamic.getDynamicValue(name, scripter.env);
		if (dyn_value != DynamicObject.NOT_FOUND) {
			return wrapDynamicResult(dyn_value);
		}
		final Object o = super.get(name, start);
		if (o != Scriptable.NOT_FOUND) {
			return o;
		}
		final Object slot_value = dynamic.getSlot(name, scripter.env);
		if (slot_value != DynamicObject.NOT_FOUND) {
			return wrapDynamicResult(slot_value);
		}
		return Scriptable.NOT_FOUND;
        }

	/**
	 * Get an indexed property from this object.
	 * Returns NOT_FOUND if the property doesn't exist.
	 *
	 * @param index the numeric index for the property
	 * @param start the object in the prototype chain
	 *        where the property is first looked for
	 * @return the value of the property, or NOT_FOUND
	 */
	public Object get(int index, Scriptable start) {
		final Object slot = dynamic.getSlot(index, scripter.env);
		if (slot != DynamicObject.NOT_FOUND) {
			return wrapDynamicResult(slot);
		}
		return super.get(index, start);
	}

	/**
	 * Sets a named property.
	 *
	 * A reflected Java member is set directly. Otherwise the value is
	 * passed on to start when start is another object and the property
	 * is not defined here; else the dynamic value is set, falling back
	 * to the slot.
	 *
	 * @param name the name of the property
	 * @param start the object whose property is being set
	 * @param value value to set the property to
	 */
        public void put(String name, Scriptable start, Object value) {
		// super.has is asked with this as start, so only reflected members count here, not dynamic
		// values or slots.
		if (super.has(name, this)) {
			super.put(name, start, value);
			return;
		}
		if (this != start && !dynamic.hasDynamicValue(name, scripter.env) && !dynamic.hasSlot(name, scripter.env)) {
			start.put(name, start, value);
			return;
		}
		// Non-zero means the dynamic object took the value, including read-only names that drop
		// it; only zero falls back to a slot.
		if (dynamic.setDynamicValue(name, value, scripter.env) != DynamicObject.SETD_NOT_FOUND) {
			return;
		}
		dynamic.setSlot(name, value, scripter.env);
	}

	/**
	 * Sets an indexed property.
	 *
	 * The value is passed on to start when start is another object and
	 * the index is not defined here; else the slot is set.
	 *
	 * @param index the numeric index for the property
	 * @param start the object whose property is being set
	 * @param value value to set the property to
	 */
	public void put(int index, Scriptable start, Object value) {
		if (this != start && !has(index, this)) {
			start.put(index, start, value);
			return;
		}
		dynamic.setSlot(index, value, scripter.env);
	}

	/**
	 * Removes the property from this object.
	 *
	 * @param name the name of the property
	 */
	public void delete(String name) {
		super.delete(name);
		// Dynamic values are cleared by setting null; the result is not checked.
		dynamic.setDynamicValue(name, null, scripter.env);
		dynamic.deleteSlot(name);
	}

	/**
	 * Removes the property from this object.
	 *
	 * @param index the numeric index for the property
	 */
	public void delete(int index) {
		super.delete(index);
		dynamic.deleteSlot(index);
	}

	private Object wrapDynamicResult(Object thing) {
		return scripter.wrapDynamicResult(this, thing);
	}

	public Object getDefaultValue(Class hint) {
		// Under a boolean hint the wrapper is always true, whatever the wrapped object holds.
		if (hint == ScriptRuntime.BooleanClass)
			return Boolean.TRUE;
		return super.getDefaultValue(hint);
	}

}
