package ice.storm;

import java.net.URLDecoder;

/**
 * A script engine of the Storm. One Scripter serves every Viewport and every Pilot (script
 * driver) of its StormBase.
 */
public abstract class Scripter {

    public abstract void init(StormBase storm);

    public abstract void dispose();

    public abstract void suspend();

    public abstract void resume();

    public abstract void addViewport(Viewport viewport);

    public abstract void removeViewport(Viewport viewport);

    public abstract void clearViewport(Viewport viewport);

    public abstract void addScriptDriver(Pilot pilot);

    public abstract void removeScriptDriver(Pilot pilot);

    public abstract Object eval(DynamicObject scope, String script, String url,
				int startLine, Pilot pilot);

    public abstract boolean evalTimerCode(DynamicObject scope, Object[] args, Pilot pilot);

    /**
     * Runs an event handler, a function or the source of its body, with scope as this and the
     * event as argument, and returns what it returns. A Scripter without handlers returns null.
     */
    public Object evalEventHandler(DynamicObject scope, Object handler, Object event, String url,
				   int startLine, Pilot pilot) {
	return null;
    }

    /**
     * Runs the code of a location such as "javascript:f()": the text after the first colon,
     * URL-decoded. Without a Pilot there is no window to run it in, and null is returned.
     */
    public Object evalCodeLocation(DynamicObject scope, String location, Pilot pilot) {
	if (pilot == null) return null;

	String code = location.substring(location.indexOf(':') + 1);
	try {
	    // only the %XX escapes are decoded: a plus stays a plus, as in "alert(1+2)"
	    code = URLDecoder.decode(code.replace("+", "%2B"));
	} catch (IllegalArgumentException e) {
	    // not URL-encoded: run it as it is
	}
	return eval(scope, code, location, 0, pilot);
    }

    /**
     * Returns the Scripter whose script runs on the current thread: the context field
     * Scripter.class, which the Scripter sets while it runs code.
     */
    public static Scripter contextScripter() {
	return (Scripter) DynEnv.getContextFieldOrNull(Scripter.class);
    }
}
