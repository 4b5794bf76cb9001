package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Wrapper;

class EcmaEnv extends DynEnv {

	final TheScripter	scripter;

	EcmaEnv(TheScripter s) {
		scripter = s;
	}

	/**	Get the scripter object.
	 */
	public Scripter getScripter() {
		return scripter;
	}

	/**	Wrap a dynamic method.
	 */
	public Object wrapMethod(DynamicObject object, String methodName) {
		return scripter.wrapDynamicMethod(object, methodName);
	}

	/**	@see DynEnv#toBoolean
	 */
	public boolean toBoolean(Object obj) {
		return ScriptRuntime.toBoolean(obj);
	}

	/**	@see DynEnv#toDouble
	 */
	public double toDouble(Object obj) {
		return ScriptRuntime.toNumber(obj);
	}

	/**	@see DynEnv#toInt
	 */
	public int toInt(Object obj) {
		// Negative integers arrive as their unsigned 32-bit value and the cast restores them: -1
		// becomes 4294967295, then -1 again. Only a failed conversion throws.
		long	l = toPossibleInt(obj);
		if (l >= 0L)
			return (int)l;
		throw TheScripter.ecmaError("msg.conversion.not.allowed", toStr(obj), "int");
	}

	/**	@see DynEnv#toPossibleInt
	 */
	public long toPossibleInt(Object obj) {
		double	dobj = toDouble(obj);
		// dobj == dobj is false only for NaN. Fractions are cut toward zero: 2.7 gives 2, -2.7
		// gives -2.
		if (dobj == dobj && !Double.isInfinite(dobj)) {
			double doubleInteger = dobj > 0 ? Math.floor(dobj) : Math.ceil(dobj);
			int	i = (int)doubleInteger;
			// Values outside int range saturate on the cast and fail this test, e.g. 3e9, giving
			// -1.
			if (i == doubleInteger)
				return ((long)i) & 0x00000000FFFFFFFFL;
		}
		return -1;
	}

	/**	@see DynEnv#checkBound
	 */
	public int checkBound(int i, int startIn, int endEx) {
		// Both bounds are inclusive: checkBound(5, 0, 5) returns 5.
		if (startIn <= i && i <= endEx)
			return i;
		throw TheScripter.ecmaError("msg.conversion.not.allowed", Integer.toString(i), new StringBuffer("int in [").append(startIn).append(",").append(endEx).append("]").toString());
	}

	/**	@see DynEnv#toLong
	 */
	public long toLong(Object obj) {
		double dobj = toDouble(obj);
		if (dobj == dobj && !Double.isInfinite(dobj)) {
			double doubleInteger = dobj > 0.0 ? Math.floor(dobj) : Math.ceil(dobj);
			// Cuts toward zero like toPossibleInt; values beyond long range saturate on the cast
			// and fail the check below.
			long lo = (long)doubleInteger;
			if (lo == doubleInteger)
				return lo;
		}
		throw TheScripter.ecmaError("msg.conversion.not.allowed", toStr(obj), "long");
	}

	/**	@see DynEnv#toStr
	 */
	public String toStr(Object obj) {
		return ScriptRuntime.toString(obj);
	}

	/**	@see DynEnv#toNative
	 */
	public Object toNative(Object obj) {
		if (obj instanceof Wrapper) {
			obj = ((Wrapper)obj).unwrap();
		}
		return obj;
	}

	/**	@see DynEnv#toPossibleIndex
	 */
	public long toPossibleIndex(Object obj) {
		return ScriptRuntime.indexFromString(toStr(obj));
	}
}
