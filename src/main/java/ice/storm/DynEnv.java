package ice.storm;

import java.util.Hashtable;

/**
 * The environment that a script engine hands to every DynamicObject call: it converts script
 * values to Java values and wraps methods for the engine. Its static part holds the context
 * fields of the current thread (the execution context), such as the scripter that runs there
 * (key Scripter.class) and the viewport whose script runs there (key Viewport.class).
 */
public abstract class DynEnv {

    private static ThreadLocal contextFields = new ThreadLocal();

    public DynEnv() {
    }

    public abstract Scripter getScripter();

    public abstract Object wrapMethod(DynamicObject obj, String methodName);

    public abstract boolean toBoolean(Object value);

    public abstract double toDouble(Object value);

    public abstract int toInt(Object value);

    /**
     * Returns -1 when the value has no integer value, otherwise its unsigned 32-bit value.
     */
    public abstract long toPossibleInt(Object value);

    public abstract int checkBound(int i, int startIn, int endEx);

    public abstract long toLong(Object value);

    public abstract String toStr(Object value);

    public abstract Object toNative(Object value);

    /**
     * Returns the array index the value stands for, or a negative number when it is none.
     */
    public abstract long toPossibleIndex(Object value);

    //
    // Argument helpers: a missing argument counts as the script's undefined.
    //

    public String toStr(Object[] args, int index) {
	if (index >= args.length) return "undefined";
	return toStr(args[index]);
    }

    public int toInt(Object[] args, int index) {
	if (index >= args.length) return 0;
	return toInt(args[index]);
    }

    public Object toNative(Object[] args, int index) {
	if (index >= args.length) return null;
	return toNative(args[index]);
    }

    public boolean toBoolean(Object[] args, int index) {
	if (index >= args.length) return false;
	return toBoolean(args[index]);
    }

    //
    // Wrappers
    //

    public static Object wrapInt(int i) {
	return new Integer(i);
    }

    public static Object wrapBoolean(boolean b) {
	return b ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * A text that reads as a number gives that number, any other text is returned as it is.
     */
    public static Object wrapDoubleOrString(String s) {
	try {
	    return new Double(s.trim());
	} catch (NumberFormatException e) {
	    return s;
	}
    }

    //
    // Context fields of the current thread
    //

    /**
     * Sets the value of the key for the current thread and returns the previous one. A null
     * value removes the key.
     */
    public static Object setContextField(Object key, Object value) {
	Hashtable fields = (Hashtable) contextFields.get();
	if (fields == null) {
	    if (value == null) return null;
	    fields = new Hashtable();
	    contextFields.set(fields);
	}
	if (value == null)
	    return fields.remove(key);
	return fields.put(key, value);
    }

    public static Object getContextFieldOrNull(Object key) {
	Hashtable fields = (Hashtable) contextFields.get();
	if (fields == null) return null;
	return fields.get(key);
    }
}
