package ice.scripters.js;

import ice.scripters.WindowObj;

/**
 * The global scope of a window's scripts: the WindowObj seen through JS_Dynamic, with the
 * scripter's shared top scope (the standard objects, navigator, Image) as its prototype. The
 * script's globals are the window's slots, so they last as long as its page, whichever wrapper
 * the code runs in.
 */
public class JS_Window extends JS_Dynamic {

	JS_Window(WindowObj win, TheScripter s) {
		super(win, s);
		setPrototype(s.getTop());
	}

	public String getClassName() {
		return "Window";
	}
}
