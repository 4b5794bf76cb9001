package ice.scripters.js;

import ice.scripters.WindowObj;
import ice.storm.DynEnv;
import ice.storm.Scripter;
import ice.storm.Viewport;

import java.util.Vector;

import org.mozilla.javascript.Context;

/**
 * One run of script code on the current thread, from TheScripter.enterContext to wipeTheContext:
 * the Rhino context, which wraps Java values through the scripter, and the context fields that
 * name the scripter (Scripter.contextScripter) and the window's viewport
 * (Viewport.getContextViewBaseURL) while the code runs. Runs nest; each keeps the fields it
 * found and puts them back when it is released.
 */
final class ContextData {

	final Context js_context;

	private final TheScripter scripter;
	private final Object savedScripter, savedView;

	ContextData(TheScripter scripter, WindowObj window) {
		this.scripter = scripter;
		js_context = Context.enter();
		js_context.setWrapHandler(scripter);
		savedScripter = DynEnv.setContextField(Scripter.class, scripter);
		savedView = DynEnv.setContextField(Viewport.class, window != null ? window.getViewport() : null);
	}

	/**
	 * The timers and closes that the code queued go to the event threads of their windows,
	 * except those of a page still loading: its loader hands them over when the load ends.
	 */
	void release() {
		DynEnv.setContextField(Scripter.class, savedScripter);
		DynEnv.setContextField(Viewport.class, savedView);
		Context.exit();

		Vector v = new Vector();
		scripter.storm.getAllVieports(v);
		for (int i = v.size(); i-- != 0;) {
			Viewport vp = (Viewport)v.elementAt(i);
			String state = scripter.storm.getViewportState(vp.getId());
			if (vp.getDynamicWrapper() != null && !"request".equals(state)
			    && !"connect".equals(state) && !"begin".equals(state)) {
				vp.getEventDispatchThread().invokePrescheduledLater();
			}
		}
	}
}
