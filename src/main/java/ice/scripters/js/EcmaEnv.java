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
		// The start is inclusive and the end exclusive: checkBound(5, 0, 5) throws.
		if (startIn <= i && i < endEx)
			return i;
		throw TheScripter.ecmaError("msg.conversion.not.allowed", Integer.toString(i), new StringBuffer("int in [").append(startIn).append(",").append(endEx).append(")").toString());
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
		// Rhino 1.5R3 keeps ScriptRuntime.indexFromString private, so its rule is kept here.
		return indexFromString(toStr(obj));
	}

	/**	The index that a string in the plain decimal form of a non-negative int stands for:
	 *	"0" and "42" give 0 and 42; "01", "1.0", " 1", "+1", "-1" and "2147483648" give -1.
	 */
	private static long indexFromString(String s) {
		int	len = s.length();
		if (len == 0 || len > 10 || (s.charAt(0) == '0' && len > 1))
			return -1;
		long	l = 0;
		for (int i = 0; i != len; i++) {
			char	c = s.charAt(i);
			if (c < '0' || c > '9')
				return -1;
			l = l * 10 + (c - '0');
		}
		return l <= Integer.MAX_VALUE ? l : -1;
	}
}
