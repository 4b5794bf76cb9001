package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/**
 * Rhino function standing for one named method of a DynamicObject. Calls always run on master,
 * whatever this object the script passes.
 */
public class DynamicMethodWrap implements Scriptable, Function {

	final DynamicObject master;
	final String methodName;
	final TheScripter	scripter;
	final int		argCount = 1;

	public DynamicMethodWrap(DynamicObject m, String mn, TheScripter s) {
		master = m;
		methodName = mn;
		scripter = s;
	}

	/**
	 * Return the name of the class...
	 *
	 * This is the value that is printed if you do
	 *
	 *    <i> js</i>> print(<em>thisObj</em>)
	 */
	public String getClassName() {
		return "DynamicFunction";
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
		int id = mapNameToId(name);
		return (id >= 0);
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
		return false;
	}

	/**
	 * Get a named property from this object.
	 * Returns NOT_FOUND if the property doesn't exist.
	 *
	 * @param name the name of the property
	 * @param start the object in the prototype chain
	 *        where the property is first looked for
	 * @return the value of the property, or NOT_FOUND
	 */
	public Object get(String name, Scriptable start) {
		Object	r;
		int	id = mapNameToId(name);
		if (id >= 0)
			r = get(id);
		else {
			// Other names are looked up as properties of the method on master; Defs.NOT_FOUND
			// becomes Rhino's NOT_FOUND.
			Object	m = master.getDynamicMethodProperty(methodName, name, scripter.env);
			if (m == Defs.NOT_FOUND) {
				r = Scriptable.NOT_FOUND;
			} else {
				r = scripter.wrapDynamicResult(this, m);
			}
		}
		return r;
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
		return NOT_FOUND;
	}

	/**
	 * Sets a named property.
	 *
	 * Nothing is set on this object; the value is passed on to start
	 * when start is another object and the property is not defined here.
	 *
	 * @param name the name of the property
	 * @param start the object whose property is being set
	 * @param value value to set the property to
	 */
	public void put(String name, Scriptable start, Object value) {
		// Nothing is ever stored here; a write reaches start only when start is another object and
		// the name is not arity, length or name.
		if (start != this && !has(name, start))
			start.put(name, start, value);
	}

	/**
	 * Sets an indexed property.
	 *
	 * Nothing is set on this object; the value is passed on to start
	 * when start is another object.
	 *
	 * @param index the numeric index for the property
	 * @param start the object whose property is being set
	 * @param value value to set the property to
	 */
	public void put(int index, Scriptable start, Object value) {
		if (start != this && !has(index, start))
			start.put(index, start, value);
	}

	/**
	 * Properties cannot be removed from this object.
	 *
	 * @param name the name of the property
	 */
	public void delete(String name) {
	}

	/**
	 * Properties cannot be removed from this object.
	 *
	 * @param index the numeric index for the property
	 */
	public void delete(int index) {
	}

	/**
	 * Get an array of property ids.
	 *
	 * Not all property ids need be returned. Those properties
	 * whose ids are not returned are considered non-enumerable.
	 *
	 */
	public Object[] getIds() {
		return Defs.EMPTY_OBJECT_ARRAY;
	}

	/**
	 * Returns the prototype of the object.
	 */
	public Scriptable getPrototype() {
		return null;
	}

	/**
	 * Sets the prototype of the object.
	 */
	public void setPrototype(Scriptable prototype) {
	}

	/**
	 * Returns the parent (enclosing) scope of the object.
	 */
	public Scriptable getParentScope() {
		return null;
	}

	/**
	 * Sets the parent (enclosing) scope of the object.
	 */
	public void setParentScope(Scriptable parent) {
	}

	/**
	 * Does this object have the JavaScript "hasInstance" property?
	 */
	public boolean hasInstance(Scriptable value) {
		return false;
	}
	/**
	 * Get default value.
	 */
	public Object getDefaultValue(Class hint) {
                // Scriptable or Function hints get the wrapper itself; any other hint, null
                // included, gets the toString text. The Class objects are looked up once and kept
                // in the static fields.
                if (hint == (scriptableClass != null
					? scriptableClass : (scriptableClass = classForName("org.mozilla.javascript.Scriptable"))) ||
                    hint == (functionClass != null
					? functionClass : (functionClass = classForName("org.mozilla.javascript.Function"))))
                {
                        return this;
                }
		return toString();
	}

        static Class scriptableClass;
        static Class functionClass;

	/**
	 * thisObj and isNew play no part: the method always runs on master.
	 */
	private Object do_call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args, boolean isNew) throws JavaScriptException {
		Object	r;
		try {
			r = master.execDynamicMethod(methodName, args, scripter.env);
		} catch (RuntimeException e) {
			throw WrappedException.wrapException(e);
		}
		// NOT_FOUND means master has no such method, reported as "is not a function".
		if (r == DynamicObject.NOT_FOUND) {
			throw TheScripter.ecmaError("msg.isnt.function", this);
		}
		return scripter.wrapDynamicResult(scope, r);
	}

	/**
	 * Call the function.
	 */
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
		return do_call(cx, scope, thisObj, args, false);
	}

	/**
	 * Call the function as a constructor.
	 *
	 * The result must be a Scriptable.
	 */
	public Scriptable construct(Context cx, Scriptable scope, Object[] args) throws JavaScriptException {
		// Constructing passes scope as this; a result that is not Scriptable raises an error.
		Object	r = do_call(cx, scope, scope, args, true);
		if (r instanceof Scriptable)
			return (Scriptable) r;
		throw TheScripter.ecmaError("msg.isnt.function", this);
	}

	private static final int
	  Id_arity = 1,
	  Id_length = 2,
	  Id_name = 3,
	  Id_prototype = 4;

	/**
	 * Recognises only name, arity and length; every other name, prototype included, gives -1 and
	 * is passed on to master.
	 */
	private static int mapNameToId(String s) {
		int id;
		L0: { id = 0; String X = null; int c;
		L: switch (s.length()) {
		case 4: c=s.charAt(0);
			if (c=='n') { X="name";id=Id_name; }
			break L;
		case 5: c=s.charAt(4);
			if (c=='y') { X="arity";id=Id_arity; }
			break L;
		case 6: c=s.charAt(0);
			if (c=='l') { X="length";id=Id_length; }
			break L;
		}
		// X != s is a quick identity test before the full equals; "nome" passes the length and
		// first-letter test but fails here.
		if (X!=null && X!=s && !X.equals(s)) id = 0;
		break L0; }
		if (id != 0) {
			return id;
		}
		return -1;
	}

	private Object get(int id) {
		switch (id) {
			case Id_arity: {
				// arity and length are always 1, whatever the wrapped method accepts.
				return DynEnv.wrapInt(argCount);
			}
			case Id_length: {
				return DynEnv.wrapInt(argCount);
			}
			case Id_name: {
				return methodName;
			}
		}
		// entering impossible state
		return null;
	}

        public String toString()
        {
                // e.g. "function refresh() { [native code] }".
                return new StringBuffer("function ").append(methodName).append("() { [native code] }").toString();
        }

        static Class classForName(String name) {
                try {
                        return Class.forName(name);
                } catch (ClassNotFoundException ex) {
                        // A missing Rhino class becomes an error rather than a checked exception,
                        // so callers need no try.
                        throw new NoClassDefFoundError(ex.getMessage());
                }
        }

}
