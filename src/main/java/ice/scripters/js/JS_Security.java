package ice.scripters.js;

/**
 * The security domain that page scripts are compiled and run with. No SecuritySupport is set on
 * the Rhino contexts, so Rhino asks for no domain, and none is given.
 */
final class JS_Security {

	static final Object secureObj = null;

	private JS_Security() {
	}
}
