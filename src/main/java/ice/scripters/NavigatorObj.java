/*
 * Answers script reads of the navigator properties and calls to its three methods. Each name is
 * mapped through toDynamicId to a small id tagged with the Value or Command bit, and the code then
 * dispatches on that id. Values come from fixed strings, JVM system properties and the default
 * locale. Assignments to known names are ignored, and unknown names fall through to DynamicObject.
 * The mimeTypes and plugins properties share one lazily created PluginList.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.Locale;

/**	Internal object to represent the navigator object to scripts.
 */

public final class NavigatorObj extends DynamicObject {
	/**	Default application name, used when ice.browser.appName is not set */
	private static final String defaultAppName = "Microsoft Internet Explorer";
	/**	Default application version, used when ice.browser.appVersion is not set */
	private static final String defaultAppVersion = "5.0 (compatible; MSIE 4.0; MSIE 5.0; ICEBrowser; compatible; Netscape; Win98; I)";

	private String getAppCodeName() {
		return "Mozilla";
	}
	private String getAppName() {
		// When the ice.browser.appName system property is set, it replaces the default; it is read
		// on every access, so a later change of the property shows up on the next read.
		return System.getProperty("ice.browser.appName", defaultAppName);
	}
	private String getAppVersion() {
		// Read on every access; getUserAgent reads the same property with the same default, so
		// appVersion and userAgent stay consistent.
		return System.getProperty("ice.browser.appVersion", defaultAppVersion);
	}
	private String getAppMinorVersion() {
		return "0";
	}
	private String getBrowserLanguage() {
		// Locale.toString joins language and country with an underscore, such as en_US; language
		// below returns the same text.
		return Locale.getDefault().toString();
	}
	private boolean getCookieEnabled() {
		return true;
	}
	private String getLanguage() {
		return Locale.getDefault().toString();
	}
	private Object getMimeTypes() {
		// Created on first use and kept in pluginList, so mimeTypes and plugins return the same
		// object.
		if(pluginList == null)
			pluginList = new PluginList();
		return pluginList;
	}
	private String getPlatform() {
		// Joins the os.name, os.version and os.arch system properties with single spaces.
		StringBuffer buffer = new StringBuffer();
		synchronized(buffer) {
			buffer.append(System.getProperty("os.name"));
			buffer.append(' ');
			buffer.append(System.getProperty("os.version"));
			buffer.append(' ');
			buffer.append(System.getProperty("os.arch"));
			return buffer.toString();
		}
	}
	private Object getPlugins() {
		if(pluginList == null)
			pluginList = new PluginList();
		return pluginList;
	}
	public String getUserAgent() {
		// Prefixes the appVersion text with Mozilla/, so with the default version the result
		// starts with Mozilla/5.0 followed by the parenthesised part.
		return new StringBuffer("Mozilla").append('/').append(System.getProperty("ice.browser.appVersion", defaultAppVersion)).toString();
	}
	private PluginList pluginList;

	//////////////////////////////////////////////////////////////////////
	// DynamicObject support
	//////////////////////////////////////////////////////////////////////

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int	id;

		// A method name yields a Command-tagged id, and clearing that bit leaves the plain Method_
		// id for the private dispatcher; any other name, including property names, goes to the
		// superclass.
		id = toDynamicId(name);
		if ((id & Command) != (int)'\0') {
			return execDynamicMethod(id & ~Command, args, env);
		} else {
			return super.execDynamicMethod(name, args, env);
		}
	}
	public Object getDynamicValue(String name, DynEnv env) {
		int	id;

		id = toDynamicId(name);
		if ((id & Command) != (int)'\0') {
			// Reading a method name gives a wrapper from the environment; when a script later
			// calls it, the call comes back through execDynamicMethod with the same name.
			return env.wrapMethod(this, name);
		} else if ((id & Value) != (int)'\0') {
			return getDynamicValue(id & ~Value);
		} else {
			return super.getDynamicValue(name, env);
		}
	}
	public int setDynamicValue(String name, Object obj, DynEnv env) {
		int	id;

		id = toDynamicId(name);
		// Known methods and known properties both swallow assignments with SETD_IGNORE, so
		// navigator keeps its own names read-only while other names can still be set through the
		// superclass.
		if ((id & Command) != (int)'\0') {
			return SETD_IGNORE;
		} else if ((id & Value) != (int)'\0') {
			return SETD_IGNORE;
		} else {
			return super.setDynamicValue(name, obj, env);
		}
	}

	/**
	 * Plain ids stay below 0x4000, so OR-ing them with Command or Value and masking the flag off
	 * again restores the original number; for example, Value | FieldOnly_plugins is 0x800A.
	 */
	private static final int
	  FieldOnly_appCodeName   =    1, // (r/o)
	  FieldOnly_appName   =    2, // (r/o)
	  FieldOnly_appVersion   =    3, // (r/o)
	  FieldOnly_appMinorVersion   =    4, // (r/o)
	  FieldOnly_browserLanguage   =    5, // (r/o)
	  FieldOnly_cookieEnabled   =    6, // (r/o)
	  FieldOnly_language   =    7, // (r/o)
	  FieldOnly_mimeTypes   =    8, // (r/o)
	  FieldOnly_platform   =    9, // (r/o)
	  FieldOnly_plugins   =   10, // (r/o)
	  FieldOnly_userAgent   =   11; // (r/o)

	private static final int
	  Method_javaEnabled   =    1,
	  Method_preference   =    2,
	  Method_taintEnabled   =    3;

	private Object getDynamicValue(int id) {
		switch (id) {
			case FieldOnly_appCodeName: {
				return getAppCodeName();
			}
			case FieldOnly_appName: {
				return getAppName();
			}
			case FieldOnly_appVersion: {
				return getAppVersion();
			}
			case FieldOnly_appMinorVersion: {
				return getAppMinorVersion();
			}
			case FieldOnly_browserLanguage: {
				return getBrowserLanguage();
			}
			case FieldOnly_cookieEnabled: {
				return Boolean.valueOf(getCookieEnabled());
			}
			case FieldOnly_language: {
				return getLanguage();
			}
			case FieldOnly_mimeTypes: {
				return getMimeTypes();
			}
			case FieldOnly_platform: {
				return getPlatform();
			}
			case FieldOnly_plugins: {
				return getPlugins();
			}
			case FieldOnly_userAgent: {
				return getUserAgent();
			}
		}
		// entering impossible state
		return null;
	}
	private int setDynamicValue(int id, Object obj, DynEnv env) {
		switch (id) {
			case FieldOnly_appCodeName: {
				break;
			}
			case FieldOnly_appName: {
				break;
			}
			case FieldOnly_appVersion: {
				break;
			}
			case FieldOnly_appMinorVersion: {
				break;
			}
			case FieldOnly_browserLanguage: {
				break;
			}
			case FieldOnly_cookieEnabled: {
				break;
			}
			case FieldOnly_language: {
				break;
			}
			case FieldOnly_mimeTypes: {
				break;
			}
			case FieldOnly_platform: {
				break;
			}
			case FieldOnly_plugins: {
				break;
			}
			case FieldOnly_userAgent: {
				break;
			}
		}
		return SETD_IGNORE;
	}
	/**
	 * No case inspects the arguments; an id outside the three cases yields VOID_MARK.
	 */
	private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
		switch (id) {
			case Method_javaEnabled: {
				return Boolean.valueOf(true);
			}
			case Method_preference: {
				return "[NOT_IMPLEMENTED]";
			}
			case Method_taintEnabled: {
				return Boolean.valueOf(false);
			}
		}
		return  VOID_MARK;
	}
	private static final int
	  Command  = 0x4000,
	  Value    = 0x8000;

	/**	Maps a property or method name to its id, flagged with Command or
	 *	Value; returns 0 for unknown names.
	 */
	private static int toDynamicId(String name) {
		int	id = 0;
		String	str_id = null;
		// Names are narrowed by length and then by first character to at most one candidate, which
		// the equals check below confirms; pluginz has length 7 and starts with p, so it picks
		// plugins, fails the comparison and gets 0.
		switch(name.length()) {
			case 7: {
				switch (name.charAt(0)) {
					case 'a': {
						// appName
						{
							str_id = "appName";
							id = Value | FieldOnly_appName;
						}
						break;
					}
					case 'p': {
						// plugins
						{
							str_id = "plugins";
							id = Value | FieldOnly_plugins;
						}
						break;
					}
				}
				break;
			}
			case 8: {
				switch (name.charAt(0)) {
					case 'l': {
						// language
						{
							str_id = "language";
							id = Value | FieldOnly_language;
						}
						break;
					}
					case 'p': {
						// platform
						{
							str_id = "platform";
							id = Value | FieldOnly_platform;
						}
						break;
					}
				}
				break;
			}
			case 9: {
				switch (name.charAt(0)) {
					case 'm': {
						// mimeTypes
						{
							str_id = "mimeTypes";
							id = Value | FieldOnly_mimeTypes;
						}
						break;
					}
					case 'u': {
						// userAgent
						{
							str_id = "userAgent";
							id = Value | FieldOnly_userAgent;
						}
						break;
					}
				}
				break;
			}
			case 10: {
				switch (name.charAt(0)) {
					case 'a': {
						// appVersion
						{
							str_id = "appVersion";
							id = Value | FieldOnly_appVersion;
						}
						break;
					}
					case 'p': {
						// preference
						{
							str_id = "preference";
							id = Command | Method_preference;
						}
						break;
					}
				}
				break;
			}
			case 11: {
				switch (name.charAt(0)) {
					case 'a': {
						// appCodeName
						{
							str_id = "appCodeName";
							id = Value | FieldOnly_appCodeName;
						}
						break;
					}
					case 'j': {
						// javaEnabled
						{
							str_id = "javaEnabled";
							id = Command | Method_javaEnabled;
						}
						break;
					}
				}
				break;
			}
			case 12: {
				// Only one known name has length 12, so no character test is needed; the final
				// equals check still rejects other 12-letter names.
				id = Command | Method_taintEnabled;
				str_id = "taintEnabled";
				break;
			}
			case 13: {
				id = Value | FieldOnly_cookieEnabled;
				str_id = "cookieEnabled";
				break;
			}
			case 15: {
				switch (name.charAt(0)) {
					case 'a': {
						// appMinorVersion
						{
							str_id = "appMinorVersion";
							id = Value | FieldOnly_appMinorVersion;
						}
						break;
					}
					case 'b': {
						// browserLanguage
						{
							str_id = "browserLanguage";
							id = Value | FieldOnly_browserLanguage;
						}
						break;
					}
				}
				break;
			}
		}
		// Without this comparison, any name sharing length and first letter with a known name
		// would resolve to it.
		if (str_id != null && str_id.equals(name)) {
			return id;
		}
		return 0;
	}
}
