/*
 * Exposes a viewport to scripts as their window object. Reads, writes and calls by name go first
 * to the viewport's pilot, and then to toDynamicId, which maps a known name to a member number
 * tagged with a field flag or a method flag. One WindowObj per viewport is kept as the viewport's
 * dynamic wrapper and is created lazily by getWindowObj. open and script_showDialog pass the
 * opener and dialog arguments to a new viewport as properties, which the new WindowObj's
 * constructor reads back. A dialog hands its returnValue back in detachFromStorm, which also ends
 * the opener's modal wait. Timers are ScriptTimer items on the viewport's event dispatch thread,
 * and TimerCleaner filters remove them.
 */
package ice.scripters;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.StormCallbackExt;
import ice.storm.Viewport;
import ice.util.event_thread.EventDispatchThread;

import java.awt.Component;
import java.awt.Point;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public final class WindowObj extends DynamicObject {

	private static final Object WINDOW_OBJ_PROPERTY = new Object();
	/**
	 * Keys for the properties that open and script_showDialog leave on a new viewport. They are
	 * private object instances compared by identity, so only code in this class can name them.
	 */
	private static final Object WINDOW_OPENER_PROPERTY = new Object();
	private static final Object DIALOG_ARGS_PROPERTY = new Object();

	/**
	 * Reads the opener and dialog arguments that were stored on the viewport before it was
	 * configured. Both are fixed for the life of this object.
	 */
	public WindowObj(StormBase storm, Viewport theView) {
		this.storm = storm;
		this.theView = theView;
		theOpener =  (WindowObj)theView.getProperty(WINDOW_OPENER_PROPERTY);
		dialogArgs = theView.getProperty(DIALOG_ARGS_PROPERTY);
	}
	
	public void detachFromStorm() {
		// The return value goes to the opener before the loop exits. The opener reads
		// childDialogReturnValue as soon as enter returns, so reversing these steps would leave it
		// reading the null it reset before opening the dialog.
		if (theOpener != null) {
			theOpener.childDialogReturnValue = dialogReturnValue;
		}
		if (modalLoop != null) {
			modalLoop.exit();
		}
		// After this, getPilot returns null, so dynamic lookups skip the pilot. A later
		// getWindowObj on the same viewport would build a fresh WindowObj.
		theView.setDynamicWrapper(null);
		theView = null;
		theOpener = null;
	}
	
	//*** Methods available for external usage
	
	public static WindowObj getWindowObjOrNull(Viewport vp) {
		// Only looks the wrapper up and never creates one, unlike getWindowObj.
		return (WindowObj)vp.getDynamicWrapper();
	}

	public static WindowObj getWindowObj(Viewport vp, StormBase storm) {
		// Creates the viewport's single WindowObj on first request. The wrapper is read back after
		// it is set, so the caller gets the instance the viewport actually holds.
		WindowObj w = (WindowObj) vp.getDynamicWrapper();
		if (w == null) {
			vp.setDynamicWrapper(new WindowObj(storm, vp));
			w = (WindowObj) vp.getDynamicWrapper();
		}
		return w;
	}

	public static void removeWindowObj(Viewport vp) {
		vp.setDynamicWrapper(null);
	}

	public EventDispatchThread getEventDispatchThread() {
		return theView.getEventDispatchThread();
	}
	
	public void unlinkAllSlots() {
		// clear_all is true here, so the timer id 0 is not used for matching: every ScriptTimer of
		// this window is removed, and an interval whose code is running now is kept from
		// rescheduling. The rest of the queue is cleared next, and only then are the slots of this
		// object and its three helper objects unlinked.
		theView.getEventDispatchThread().filterItems(new TimerCleaner(this, 0, true));
		theView.getEventDispatchThread().clearQueue();
		super.unlinkAllSlots();
		theHistory.unlinkAllSlots();
		theLocation.unlinkAllSlots();
		theFrames.unlinkAllSlots();
	}
	
	public void cancelExecution(EventDispatchThread.Item cont) {
	}
	
	
	//*** referenced lists 
	
	StormBase storm;
	
	/**
	 * The viewport this object stands for. It is set to null by detachFromStorm.
	 */
	Viewport theView;
	
	/**
	 * The window whose open or showDialog call made this one. Read from the viewport property at
	 * construction, it receives dialogReturnValue on detach, and script_close uses it to decide
	 * whether closing is allowed.
	 */
	WindowObj theOpener;
		
	/**
	 * Both start as "" so the equals test in script_setStatus has a non-null receiver.
	 * _defaultStatus is only stored and returned back.
	 */
	String _defaultStatus = "", _currentStatus = "";

	/**
	 * Each helper is built once per window with a back-reference to it, and unlinkAllSlots unlinks
	 * their slots as well.
	 */
	final HistoryObj theHistory = new HistoryObj(this);
	
	final LocationObj theLocation = new LocationObj(this);

	final FramesList theFrames = new FramesList(this);
	
	//*** Helper methods
	
	public DynamicObject getDocument() {
		return theView.getDocumentObject();
	}

	String getId() {
		return theView.getId();
	}
	
	public String getName() {
		return theView.getName();
	}
	
	public Viewport getViewport() {
		return theView;
	}
	
	public WindowObj getParent() {
		// Wraps the parent viewport and creates its WindowObj if it has none yet. Returns null for
		// a top-level viewport.
		Viewport parVp = theView.getParent();
		if (parVp != null) {
			return WindowObj.getWindowObj(parVp, storm);
		}
		return null;
	}

	public WindowObj script_getParent() {
		// For a top-level window, parent is the window itself, so scripts get this instead of
		// null.
		WindowObj parW = getParent();
		if (parW == null) {
			return this;
		}
		return parW;
	}
	
	public FramesList getFrames() {
		return theFrames;
	}
	
	public WindowObj getTop() {
		// Follows parent links up to the viewport that has no parent. For a top-level window the
		// loop stops at once and its own WindowObj is returned.
		Viewport vp = theView;
		for(;;) {
			Viewport parVp = vp.getParent();
			if (parVp == null) {
				break;
			} else {
				vp = parVp;
			}
		}
		return WindowObj.getWindowObj(vp, storm);
	}
	
	public LocationObj getLocation() {
		return theLocation;
	}
	
	private int getInnerHeight() {
		// Size of the pilot's component, or 0 while the viewport has no component. Also serves
		// outerHeight, so inner and outer sizes are equal.
		Component cmp = theView.getPilotComponent();
		if (cmp != null) {
			return cmp.getSize().height;
		}
		return 0;
	}

	private int getInnerWidth() {
		Component cmp = theView.getPilotComponent();
		if (cmp != null) {
			return cmp.getSize().width;
		}
		return 0;
	}
	
	NavigatorObj getNavigator() { return null; }

	private int getPageXOffset() {
		// The pilot fills a fresh Point with its scroll position. Without a pilot the offset is 0.
		Pilot pilot = getPilot();
		if (pilot != null) {
			Point p = new Point();
			pilot.getScrollPosition(p);
			return p.x;
		}
		return 0;
	}

	private int getPageYOffset() {
		Pilot pilot = getPilot();
		if (pilot != null) {
			Point p = new Point();
			pilot.getScrollPosition(p);
			return p.y;
		}
		return 0;
	}
	
	Pilot getPilot() {
		// Checks both theView, which is null after detach, and the pilot, so the dynamic lookups
		// can call it at any time.
		Viewport vp = theView;
		if (vp != null) {
			Pilot pilot = vp.getPilot();
			if (pilot != null)
				return pilot;
		}
		return null;
	}

	/**
	 * A single ScreenObj shared by all windows and made on first request. volatile makes a write
	 * done on one thread visible to others.
	 */
	private static volatile ScreenObj shared_screen;

	private ScreenObj getScreen() {
		if (shared_screen == null)
			shared_screen = new ScreenObj();
		return shared_screen;
	}

	private URL constructFullURL(String url) {
		// A null url gives null. A relative url is resolved against the context view's base URL if
		// there is one, or else against this viewport's base, so "x.html" against a base ending in
		// "/a/b.html" gives ".../a/x.html". With no base at all the url must be absolute, and a
		// malformed one yields null.
		if (url != null) {
			URL context_base = Viewport.getContextViewBaseURL();
			if (context_base == null) {
				context_base = theView.getBaseURL();
			}
			try {
				if (context_base == null) {
					return new URL(url);
				}
				return new URL(context_base, url);
			} catch (MalformedURLException _ex) {
			}
		}
		return null;
	}
	
	void setLocation(String url) {
		// A url that some scripter claims as code is evaluated in this window's pilot instead of
		// being loaded. Any other url is resolved and rendered into this viewport by its id. A url
		// that cannot be resolved is ignored.
		Scripter scripter = storm.getScripterForCodeLocation(url);
		if (scripter != null) {
			scripter.evalCodeLocation(null, url, getPilot());
		} else {
			URL full_url = constructFullURL(url);
			if (full_url != null) {
				storm.renderContent(null, full_url.toString(), theView.getId());
			}
		}
	}
	
	private void script_setStatus(String newStatus) {
		// Fires the statusLine property event only when the text really changes. Setting the same
		// status twice notifies listeners once.
		if (!_currentStatus.equals(newStatus)) {
			_currentStatus = newStatus;
			theView.getPilot().firePropertyChange("statusLine", null, _currentStatus);
		}
	}
	
	private void script_alert(String str) {
		// Without a callback the alert is dropped and scripts are not told.
		StormCallback cb = storm.getCallback();
		if (cb != null) {
			cb.message(theView, str);
		}
	}
	
	private void script_blur() {
	}
	
	private void script_captureEvents(Object nums) {
	}
	
	private void script_clearInterval(int timer_id) {
		// clear_all is false, so only the timer with this id is removed, whether setTimeout or
		// setInterval made it.
		theView.getEventDispatchThread().filterItems( new TimerCleaner(this, timer_id, false) );
	}
	
	private void script_clearTimeout(Object[] args, DynEnv env) {
		long timer_id;
		// An empty argument list, or an id that toPossibleInt turns into a negative number, does
		// nothing. The long is then narrowed to int to match the timer ids.
		if (args.length == 0 || (timer_id = env.toPossibleInt(args[0])) < 0) {
			return;
		}
		theView.getEventDispatchThread().filterItems( new TimerCleaner(this, (int) timer_id, false) );
	}

	private void clearTimerEvents(int timer_id, boolean interval) {
		// The boolean becomes TimerCleaner's clear_all, so true removes every timer of this window
		// whatever timer_id is.
		theView.getEventDispatchThread().filterItems( new TimerCleaner(this, timer_id, interval) );
	}	

	private void script_close(Object[] args, DynEnv env) {
		// close window after timeout 500 ms for topmost windows
		if (theView.getParent() == null && theOpener != null) {
			theView.getEventDispatchThread().addToPrescheduled(new WindowCloser(this), 500);
		}
	}
	
	private void script_doClose() {
		// Closes at once, with no opener or parent check.
		storm.closeViewport(theView.getId());
	}
	
	private boolean script_confirm(String str) {
		// Without a callback the answer is false, as if the user had cancelled.
		StormCallback callback = storm.getCallback();
		if (callback != null) {
			return callback.confirm(theView, str);
		}
		return false;
	}
	
	private void script_debug(Object[] args, DynEnv env) {
	}
	
	private void script_disableExternalCapture() {
	}
	
	private void script_enableExternalCapture() {
	}
		
	private Object script_execScript(Object[] args, DynEnv env) {
		// Evaluates the first argument with this window as the scope object, using the scripter of
		// the calling environment, and returns whatever eval returns.
		String str = env.toStr(args, 0);
		Scripter scripter = env.getScripter();
		return scripter.eval(this, str, "<source fed to window.execScript()>", 0, theView.getPilot());
	}
	
	private boolean script_find(Object[] args, DynEnv env) {
		return false;
	}
	
	private void script_focus() {
	}
	
	private void script_handleEvent(Object str) {
	}
	
	private void script_home() {
	}
	
	private void script_moveBy(int x, int y) {
	}

	private void script_moveTo(int x, int y) {
	}

	private Object script_openDocument(Object[] args, DynEnv env) {
		String mime_str = null;
		String url_str = null;
		if (args.length != 0) {
			Object o = args[0];
			if (o != null) {
				mime_str = env.toStr(o);
			}
			if (args.length != 1) {
				o = args[1];
				if (o != null) {
					url_str = env.toStr(o);
				}
			}
		}
		return DynamicObject.VOID_MARK;
	}
	
	private void openDocument(String mime_str, String url_str) {
	}
	
	private Object script_open(Object[] args, DynEnv env) {
		String url_str = null;
		String name_str = null;
		String features_str = null;
		int len = args.length;
		// Arguments are taken in order: url, then name (a null name stays null and later falls
		// back to the default target), then features. Arguments past the third are joined to the
		// features with commas, so open(u, n, "width=100", "height=50") gives
		// "width=100,height=50".
		if (len >= 1) {
			url_str = env.toStr(args, 0);
			if (len >= 2) {
				Object o = args[1];
				if (o != null) {
					name_str = env.toStr(args, 1);
				}
				if (len >= 3) {
					features_str = env.toStr(args, 2);
					if (len >= 4) {
						StringBuffer sb = new StringBuffer();
						sb.append(features_str);
						for (int i = 3; i != len; ++i) {
							sb.append(',');
							sb.append(env.toStr(args[i]));
						}
						features_str = sb.toString();
					}
				}
			}
		}
		return open(url_str, name_str, features_str);
	}

	private String default_window_name_for_open() {
		// The target that the calling context set in its window_target field, or null when there
		// is none.
		String defaultName = null;
		Object ec = DynEnv.getContextFieldOrNull("window_target");
		if (ec != null) {
			defaultName = ec.toString();
		}
		return defaultName;
	}

	private String convert_window_name_for_open(String name) {
		// A missing or empty name takes the context's default target before the _blank test, so a
		// default of "_blank" also gives an unnamed new window.
		if (name == null || name.length() == 0) {
			name = default_window_name_for_open();
		}
		// "_blank" asks for a new window each time: the window has no name to be found by
		if ("_blank".equals(name)) {
			name = null;
		}
		if (name != null) {
			// A name found in this view's tree is swapped for that viewport's id. Otherwise the
			// name goes on as given.
			Viewport vp = theView.findViewportInTreeByName(name);
			if (vp != null) {
				name = vp.getId();
			}
		}
		return name;
	}

	private Object open(String url_str, String name_str, String features_str) {
		// An empty URL leaves the window empty; resolved, it would be this window's own page.
		URL full_url = (url_str == null || url_str.length() == 0) ? null : constructFullURL(url_str);
		// The name is converted before the lookup, so _blank reaches it as null and always makes a
		// new viewport.
		name_str = convert_window_name_for_open(name_str);
		Viewport vp = null;
		if (name_str != null) {
			vp = storm.findViewportByName(name_str);
		}
		// Only a new viewport gets features, an opener and cleared content. An existing one found
		// by name is reused as it is, and only the URL is loaded into it.
		if (vp == null) {
			vp = new Viewport(name_str);
			if (features_str != null) {
				convertWindowParamsIntoProperties(vp, features_str);
			}
			// Set before configuring, so the WindowObj later built for this viewport finds its
			// opener in the constructor.
			vp.setProperty(WINDOW_OPENER_PROPERTY, this);
			// When storm refuses to configure the viewport, open returns null and nothing is
			// loaded.
			if (!storm.configureViewport(vp, null)) {
				return null;
			}
			// A new window starts with empty HTML content, even when a URL is loaded right after.
			storm.clearContent("text/html",vp.getId());
		}
		if (full_url != null) {
			ContentLoader cl = new ContentLoader(full_url, null);
			storm.renderContent(cl, vp.getId());
		}
		return getWindowObj(vp, storm);
	}
	
	/**
	 * Written by a closing dialog's detachFromStorm and read by script_showDialog once the modal
	 * loop ends.
	 */
	private Object childDialogReturnValue;
	
	/**
	 * The loop that the opener of this modal dialog waits in until the dialog is closed.
	 */
	private SecondaryLoop modalLoop;

	/**
	 * Returns null if the viewport cannot be configured. A modal call returns the returnValue
	 * that the dialog leaves when it is closed, not a window. A modeless call returns the new
	 * window.
	 */
	private Object script_showDialog(Object[] args, boolean isModal, DynEnv env) {
		int len = args.length;
		URL theURL = null;
		String url_str = null;
		String features_str = null;
		Object dialog_args = null;
		// Arguments in order: url, the dialog arguments (any object, kept as given), then the
		// features string. A null second or third argument is treated as missing.
		if (len > 0) {
			url_str = env.toStr(args, 0);
		}
		if (len > 1) {
			Object v = args[1];
			if (v != null)
				dialog_args = v;
		}
		if (len > 2) {
			Object v = args[2];
			if (v != null) {
				features_str = env.toStr(args, 2);
			}
		}
		if (url_str != null && url_str.length() > 0) {
			// Resolved against the pilot's base location rather than through constructFullURL. A
			// malformed url leaves theURL null, and the dialog then opens empty.
			try {
				theURL = new URL(theView.getPilot().getBaseLocation(), url_str);
			} catch (MalformedURLException e) {}
		}
		Viewport vp = new Viewport();
		if (features_str != null) {
			// The default dialog properties are set first inside this call, so explicit features
			// override them.
			convertDialogFeaturesIntoProperties(vp, features_str);
		}
		if (isModal) {
			vp.setProperty("_win_modal", "yes");
		}
		// Both properties must be on the viewport before the WindowObj is built below, because its
		// constructor reads them only once.
		vp.setProperty(WINDOW_OPENER_PROPERTY, this);
		vp.setProperty(DIALOG_ARGS_PROPERTY, dialog_args);
		// The value is the one this dialog leaves, not the one of the dialog before.
		childDialogReturnValue = null;
		if (!storm.configureViewport(vp, null)) {
			return null;
		}
		// The dialog's window is made now, so that its close ends the wait below. On the AWT
		// event thread the wait goes on dispatching events, so the dialog can be used.
		WindowObj dialog = getWindowObj(vp, storm);
		if (isModal) {
			// Each modal dialog gets its own loop from the system event queue. The dialog's
			// detachFromStorm calls exit on it.
			dialog.modalLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		}
		if (theURL != null) {
			storm.renderContent(null, theURL.toExternalForm(), vp.getId());
		} else {
			storm.clearContent("text/html", vp.getId());
		}
		if (isModal) {
			// enter blocks until the dialog is detached. The value then read is what the dialog
			// set as returnValue, or null if it set none.
			dialog.modalLoop.enter();
			return childDialogReturnValue;
		}
		return dialog;
	}

	private int parseMetric(String metric) {
		// Without "px" the result is scaled by 10, and a failed parse yields 300 either way (300*1
		// or 30*10). For example, "40" gives 400, "400px" gives 400, and "20em" gives 200. If the
		// parse fails and no digit run is followed by a non-digit, as in "ab12", the default
		// stays.
		int number = 300;
		int base = 1;
		if (metric.indexOf("px") == -1) {
			number = 30;
			base = 10;
		}
		try {
			// A plain number parses here. Only the base depends on "px", so "40" without "px"
			// becomes 40*10.
			number = Integer.parseInt(metric);
		} catch (NumberFormatException _ex) {
			int idx = 0;
			int len = metric.length();
			int begin = -1;
			int end = -1;
			boolean integerFound = false;
			boolean notIntegerFound = false;
			// find beginning of integer
			for (; idx < len && !integerFound; ++idx) {
				char number_ch = metric.charAt(idx);
				if (number_ch >= '0' && number_ch <= '9') {
					integerFound = true;
					begin = idx;
				}
			}
			// find end of integer
			for (; idx < len && !notIntegerFound; ++idx) {
				char number_ch = metric.charAt(idx);
				if (number_ch < '0' || number_ch > '9') {
					notIntegerFound = true;
					end = idx;
				}
			}
			// Both ends must be found. A digit run that reaches the end of the string, as in "a5",
			// keeps the default.
			if (integerFound && notIntegerFound) {
				try {
					number = Integer
							.parseInt(metric.substring(begin, end));
				} catch (NumberFormatException _ex2) {
					// ignore
				}
			}
		}
		return number * base;
	}
	
	private void convertDialogFeaturesIntoProperties(Viewport vp, String features_str) {
		// Features are key:value pairs separated by ';'. The dialog defaults are set only when the
		// string has at least one token, and before the loop so that explicit features replace
		// them.
		StringTokenizer tokenizer = new StringTokenizer(features_str, ";");
		if (tokenizer.hasMoreTokens()) {
			vp.setProperty("_win_center", "yes");
			vp.setProperty("_win_dialogHide", "no");
			vp.setProperty("_win_edge", "raised");
			vp.setProperty("_win_help", "yes");
			vp.setProperty("_win_resizable", "no");
			vp.setProperty("_win_scroll", "yes");
			vp.setProperty("_win_status", "yes");
			vp.setProperty("_win_unadorned", "no");
			vp.setProperty("_win_location", "no");		
			vp.setProperty("_win_toolbar", "no");
			vp.setProperty("_win_menubar", "no");
			vp.setProperty("_win_dialog", "yes");
		}
		while (tokenizer.hasMoreTokens()) {
			String feature_str = tokenizer.nextToken();
			String key = null;
			String value = null;
			// A token with no ':' or with ':' first gets no key and is skipped. Keys and values
			// are trimmed, so " resizable : yes" sets _win_resizable to "yes".
			int eqPos = feature_str.indexOf(':');
			if (eqPos > 0) {
				key = feature_str.substring(0,eqPos).trim();
				value = feature_str.substring(eqPos+1).trim();
			}
			if (key != null && key.length() > 0 && value != null && value.length() > 0) {
				// The four dialog geometry keys are renamed and their values run through
				// parseMetric: "dialogWidth:40em" becomes _win_width "400". Other keys keep their
				// name and their value as given.
				if (key.equals("dialogHeight")) {
					key = "height";
					value = String.valueOf(parseMetric(value));
				} else
				if (key.equals("dialogWidth")) {
					key = "width";
					value = String.valueOf(parseMetric(value));
				} else
				if (key.equals("dialogLeft")) {
					key = "left";
					value = String.valueOf(parseMetric(value));
				} else
				if (key.equals("dialogTop")) {
					key = "top";
					value = String.valueOf(parseMetric(value));
				}
				vp.setProperty("_win_"+key, value);
			}
		}
	}
	
	private void convertWindowParamsIntoProperties(Viewport vp, String features_str) {
		// Features are comma-separated. "key=value" sets _win_key, and a bare key means "yes", so
		// "width=200,resizable" gives _win_width "200" and _win_resizable "yes". When at least one
		// token exists, the location, menubar, status and toolbar bars default to "no" unless
		// named.
		StringTokenizer pars = new StringTokenizer(features_str, ",");
		if (pars.hasMoreTokens()) {
			vp.setProperty("_win_location", "no");
			vp.setProperty("_win_menubar", "no");
			vp.setProperty("_win_status", "no");
			vp.setProperty("_win_toolbar", "no");
		}
		while (pars.hasMoreTokens()) {
			String par = pars.nextToken();
			String key = null;
			String value = null;
			int eqPos = par.indexOf('=');
			if (eqPos > 0) {
				key = par.substring(0,eqPos).trim();
				value = par.substring(eqPos+1).trim();
			} else {
				key = par.trim();
				value = "yes";
			}
			if (key != null && key.length() > 0 && value != null && value.length() > 0) {
				vp.setProperty("_win_"+key, value);
				// scrollbars is also copied to the unprefixed "scrolling" property, under the same
				// value.
				if (key.equals("scrollbars")) {
					vp.setProperty("scrolling", value);
				}
			}
		}
	}
	
	/**
	 * dialogArgs is fixed at construction from the opener's call. dialogReturnValue is set by this
	 * window's script and copied to the opener on detach.
	 */
	private Object dialogArgs, dialogReturnValue;

	private Object script_getDialogArguments() {
		return dialogArgs;
	}
	
	private Object script_getReturnValue() {
		return dialogReturnValue;
	}
	
	private void script_setReturnValue(Object obj) {
		dialogReturnValue = obj;
	}
	
	private void script_print() {
		StormCallback cb = storm.getCallback();
		if (cb == null) {
			return;
		}
		// Only a callback that also implements StormCallbackExt can print; for any other, print
		// does nothing.
		if (cb instanceof StormCallbackExt) {
			((StormCallbackExt)cb).print(theView);
		}
	}
	
	private String script_prompt(Object[] args, DynEnv env) {
		String text = env.toStr(args, 0);
		// With no second argument the default is the string "undefined". Without a callback that
		// default is returned as if the user had entered it.
		String value = "undefined";
		if (args.length >= 2) {
			value = env.toStr(args[1]);
		}
		StormCallback cb = storm.getCallback();
		if (cb != null) {
			return cb.prompt(theView, text, value);
		}
		return value;
	}
	
	private void script_releaseEvents(Object nums) {
	}

	private void script_resizeBy(int x, int y) {
	}

	private void script_resizeTo(int x, int y) {
	}

	private void script_routeEvent(Object str) {
	}

	private void script_scrollBy(int x, int y) {
	}

	private void script_scrollTo(int x, int y) {
		Pilot pilot = getPilot();
		// With no pilot the call is ignored. The scroll method uses this path too.
		if (pilot != null) {
			pilot.setScrollPosition(x,y);
		}
	}
	
	private int script_setInterval(Object[] args, DynEnv env) {
		return setTimer(args, env, true);
	}

	private int script_setTimeout(Object[] args, DynEnv env) {
		return setTimer(args, env, false);
	}
	
	/**
	 * args[1] is the delay; without it the timer takes the minimal delay. The whole args array is
	 * kept so that evalTimerCode can read the code and any extra arguments when the timer fires.
	 */
	private int setTimer(Object[] args, DynEnv env, boolean shouldRepeat) {
		// The delay is clamped up to minimalTimeout, so with the default of 5, setTimeout(f, 0)
		// waits 5 ms.
		int delay = env.toInt(args, 1);
		if (delay < minimalTimeout) {
			delay = minimalTimeout;
		}
		ScriptTimer timer = new ScriptTimer(this);
		// Ids count up per window from 0. Once the counter overflows past Integer.MAX_VALUE it
		// restarts at 0, so ids are never negative, which script_clearTimeout relies on when it
		// ignores negative ids.
		timer.timer_id = nextTimerID++;
		if (nextTimerID < 0) nextTimerID = 0;
		timer.shouldRepeat = shouldRepeat;
		timer.delay = delay;
		timer.args = args;
		timer.env = env;
		// Queued on this viewport's event thread to run after the delay. The returned id is what
		// clearTimeout and clearInterval match on.
		theView.getEventDispatchThread().addToPrescheduled(timer, delay);
		return timer.timer_id;
	}
	
	/**
	 * Kept per window, so two windows can hand out the same id. TimerCleaner therefore also checks
	 * the window.
	 */
	private int nextTimerID;

	/**
	 * The timer whose code runs now, on the event thread.
	 */
	ScriptTimer runningTimer;
	
	private static int getMinimalTimeout() {
		// Taken from the ice.scripters.minTimeout system property. A missing property, a
		// non-number (NumberFormatException) or a SecurityException all give 5.
		try {
			String prop = System.getProperty("ice.scripters.minTimeout");
			if (prop != null) {
				return Integer.parseInt(prop);
			}
		} catch (RuntimeException _ex) {}
		return 5;
	}
	
	/**
	 * Evaluated once when the class initializes, so later changes to the property have no effect.
	 */
	private final static int minimalTimeout = getMinimalTimeout();
	 
	private void script_stop() {
		storm.stopLoading(theView.getId());
	}

	public String toString() {
		return "[Window " + theView.getName() + "]";
	}

	public Object execDynamicMethod(String method, Object[] args, DynEnv env) {
		// The pilot gets the first chance and returns NOT_FOUND to decline. After that, a known
		// method name is run by the int switch once XOR has removed the flag: "alert" gives 0x4001
		// and then 1. Field names and unknown names go to the superclass.
		Pilot pilot = getPilot();
		if (pilot != null) {
			Object result = pilot.execDynamicMethodOnWindow(this, method, args, env);
			if (result != NOT_FOUND) {
				return result;
			}
		}
		int id = toDynamicId(method);
		if ((id & ID_FLAG_WRAPPED_METHOD) != 0) {
			return execDynamicMethod(id ^ ID_FLAG_WRAPPED_METHOD, args, env);
		}
		return super.execDynamicMethod(method, args, env);
	}

	public Object getDynamicValue(String slot, DynEnv env) {
		// A method name read as a value gives a wrapper from env.wrapMethod, so window.alert can
		// be passed around and called later. A field name is answered by the int switch. "pilot"
		// maps to an id that switch has no case for, so this lookup yields null.
		Pilot pilot = getPilot();
		if (pilot != null) {
			Object result = pilot.getDynamicValueOnWindow(this, slot, env);
			if (result != NOT_FOUND) {
				return result;
			}
		}
		int id = toDynamicId(slot);
		if ((id & ID_FLAG_WRAPPED_METHOD) != 0) {
			return env.wrapMethod(this, slot);
		}
		if ((id & ID_FLAG_GET_FIELD) != 0) {
			return getDynamicValue(id ^ ID_FLAG_GET_FIELD);
		}
		return super.getDynamicValue(slot, env);
	}

	public int setDynamicValue(String slot, Object value, DynEnv env) {
		// A non-zero result from the pilot claims the write. Writes to method names are ignored.
		// Field ids with no case in the int switch, such as closed, fall to its default,
		// SETD_IGNORE.
		Pilot pilot = getPilot();
		if (pilot != null) {
			int result = pilot.setDynamicValueOnWindow(this, slot, value, env);
			if (result != 0) {
				return result;
			}
		}
		int id = toDynamicId(slot);
		if ((id & ID_FLAG_WRAPPED_METHOD) != 0) {
			return SETD_IGNORE;
		}
		if ((id & ID_FLAG_GET_FIELD) != 0) {
			return setDynamicValue(id ^ ID_FLAG_GET_FIELD, value, env);
		}
		return super.setDynamicValue(slot, value, env);
	}
	
	/**
	 * Both flag bits lie above every member number, the highest being 37. So OR-ing a flag in and
	 * XOR-ing it out gives the number back, and 0 can mean an unknown name because every member
	 * starts at 1.
	 */
	private static final int ID_FLAG_GET_FIELD = 0x8000; 
	private static final int ID_FLAG_WRAPPED_METHOD = 0x4000; 

	private static final int FieldOnly_closed = 1;
	private static final int FieldOnly_defaultStatus = 2;
	private static final int FieldOnly_dialogArguments = 3;
	private static final int FieldOnly_document = 4;
	private static final int FieldOnly_frames = 5;
	private static final int FieldOnly_history = 6;
	private static final int FieldOnly_id = 7;
	private static final int FieldOnly_innerHeight = 8;
	private static final int FieldOnly_innerWidth = 9;
	private static final int FieldOnly_length = 10;
	private static final int FieldOnly_location = 11;
	private static final int FieldOnly_locationbar = 12;
	private static final int FieldOnly_menubar = 13;
	private static final int FieldOnly_name = 14;
	private static final int FieldOnly_navigator = 15;
	private static final int FieldOnly_opener = 16;
	private static final int FieldOnly_outerHeight = 17;
	private static final int FieldOnly_outerWidth = 18;
	private static final int FieldOnly_pageXOffset = 19;
	private static final int FieldOnly_pageYOffset = 20;
	private static final int FieldOnly_parent = 21;
	private static final int FieldOnly_personalbar = 22;
	private static final int FieldOnly_pilot = 23;
	private static final int FieldOnly_returnValue = 24;
	private static final int FieldOnly_scrollbars = 25;
	private static final int FieldOnly_self = 26;
	private static final int FieldOnly_screen = 27;
	private static final int FieldOnly_status = 28;
	private static final int FieldOnly_statusbar = 29;
	private static final int FieldOnly_toolbar = 30;
	private static final int FieldOnly_top = 31;
	private static final int FieldOnly_window = 32;

	private static final int Method_alert = 1;
	private static final int Method_back = 2;
	private static final int Method_blur = 3;
	private static final int Method_captureEvents = 4;
	private static final int Method_clearInterval = 5;
	private static final int Method_clearTimeout = 6;
	private static final int Method_close = 7;
	private static final int Method_confirm = 8;
	private static final int Method_debug = 9;
	private static final int Method_doClose = 10;
	private static final int Method_disableExternalCapture = 11;
	private static final int Method_enableExternalCapture = 12;
	private static final int Method_execScript = 13;
	private static final int Method_find = 14;
	private static final int Method_focus = 15;
	private static final int Method_forward = 16;
	private static final int Method_handleEvent = 17;
	private static final int Method_home = 18;
	private static final int Method_moveBy = 19;
	private static final int Method_moveTo = 20;
	private static final int Method_navigate = 21;
	private static final int Method_open = 22;
	private static final int Method_openDocument = 23;
	private static final int Method_print = 24;
	private static final int Method_prompt = 25;
	private static final int Method_releaseEvents = 26;
	private static final int Method_resizeBy = 27;
	private static final int Method_resizeTo = 28;
	private static final int Method_routeEvent = 29;
	private static final int Method_scroll = 30;
	private static final int Method_scrollBy = 31;
	private static final int Method_scrollTo = 32;
	private static final int Method_setInterval = 33;
	private static final int Method_setTimeout = 34;
	private static final int Method_showModalDialog = 35;
	private static final int Method_showModelessDialog = 36;
	private static final int Method_stop = 37;

	private Object getDynamicValue(int id) {
		switch (id) {
		case FieldOnly_closed: // 1
			return Boolean.FALSE;
		case FieldOnly_defaultStatus: // 2
			return _defaultStatus;
		case FieldOnly_dialogArguments: // 3
			return dialogArgs;
		case FieldOnly_document: // 4
			return getDocument();
		case FieldOnly_frames: // 5
			return theFrames;
		case FieldOnly_history: // 6
			return theHistory;
		case FieldOnly_id: // 7
			return theView.getId();
		case FieldOnly_innerHeight: // 8
		case FieldOnly_outerHeight: // 17
			return DynEnv.wrapInt(getInnerHeight());
		case FieldOnly_innerWidth: // 9
		case FieldOnly_outerWidth: // 18
			return DynEnv.wrapInt(getInnerWidth());
		case FieldOnly_length: // 10
			// The number of child viewports, reached through the frames list's back-reference to
			// this window.
			return DynEnv.wrapInt(theFrames.window.theView.getChildrenCount());
		case FieldOnly_location: // 11
			return theLocation;
		case FieldOnly_locationbar: // 12
			return null;
		case FieldOnly_menubar: // 13
			return "[NOT_IMPLEMENTED]";
		case FieldOnly_name: // 14
			return theView.getName();
		// Not found here, so the lookup goes on to the navigator that the scripter shares
		// among all windows; a null here hid it.
		case FieldOnly_navigator: // 15
			return NOT_FOUND;
		case FieldOnly_opener: // 16
			return theOpener;
		case FieldOnly_pageXOffset: // 19
			return DynEnv.wrapInt(getPageXOffset());
		case FieldOnly_pageYOffset: // 20
			return DynEnv.wrapInt(getPageYOffset());
		case FieldOnly_parent: // 21
			return script_getParent();
		case FieldOnly_personalbar: // 22
			return "[NOT_IMPLEMENTED]";
		case FieldOnly_returnValue: // 24
			return dialogReturnValue;
		case FieldOnly_scrollbars: // 25
			return "[NOT_IMPLEMENTED]";
		case FieldOnly_self: // 26
			return this;
		case FieldOnly_screen: // 27
			// The same lazy shared instance that getScreen returns.
			if (shared_screen == null)
				shared_screen = new ScreenObj();
			return shared_screen;
		case FieldOnly_status: // 28
			return _currentStatus;
		case FieldOnly_statusbar: // 29
			return "[NOT_IMPLEMENTED]";
		case FieldOnly_toolbar: // 30
			return "[NOT_IMPLEMENTED]";
		case FieldOnly_top: // 31
			return getTop();
		case FieldOnly_window: // 32
			return this;
		}
		// Ids with no case here, such as FieldOnly_pilot, read as null.
		return null;
	}
	
	private int setDynamicValue(int id, Object value, DynEnv env) {
		// Writes to document, parent, self, top and window report success but change nothing. A
		// location write navigates, and a name write renames the viewport.
		switch (id) {
		case FieldOnly_defaultStatus: // 2
			_defaultStatus = env.toStr(value);
			return SETD_OK;
		case FieldOnly_document: // 4
			return SETD_OK;
		case FieldOnly_location: // 11
			setLocation(env.toStr(value));
			return SETD_OK;
		case FieldOnly_name: // 14
			theView.setName(env.toStr(value));
			return SETD_OK;
		case FieldOnly_parent: // 21
			return SETD_OK;
		case FieldOnly_returnValue: // 24
			dialogReturnValue = value;
			return SETD_OK;
		case FieldOnly_self: // 26
			return SETD_OK;
		case FieldOnly_status: // 28
			script_setStatus(env.toStr(value));
			return SETD_OK;
		case FieldOnly_top: // 31
			return SETD_OK;
		case FieldOnly_window: // 32
			return SETD_OK;
		default:
			return SETD_IGNORE;
		}
	}
	
	private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
		// back and forward are handed to the history object by name. Every case that breaks out of
		// the switch, and any unknown id, returns VOID_MARK.
		switch (id) {
		case Method_alert: // 1
			script_alert(env.toStr(args, 0));
			break;
		case Method_back: // 2
			return theHistory.execDynamicMethod("back", args, env);
		case Method_blur: // 3
			break;
		case Method_captureEvents: // 4
			env.toNative(args, 0);
			break;
		case Method_clearInterval: // 5
			{
				int timer_id = env.toInt(args[0]);
				theView.getEventDispatchThread().filterItems(new TimerCleaner(this, timer_id, false));
			}
			break;
		case Method_clearTimeout: // 6
			script_clearTimeout(args, env);
			break;
		case Method_close: // 7
			script_close(args, env);
			break;
		case Method_confirm: // 8
			if (script_confirm(env.toStr(args, 0))) {
				return Boolean.TRUE;
			} 
			return Boolean.FALSE;
		case Method_debug: // 9
			break;
		case Method_doClose: // 10
			storm.closeViewport(theView.getId());
			break;
		case Method_disableExternalCapture: // 11
			break;
		case Method_enableExternalCapture: // 12
			break;
		case Method_execScript: // 13
			return script_execScript(args, env);
		case Method_find: // 14
			return Boolean.FALSE;
		case Method_focus: // 15
			break;
		case Method_forward: // 16
			return theHistory.execDynamicMethod("forward", args, env);
		case Method_handleEvent: // 17
			env.toNative(args, 0);
			break;
		case Method_home: // 18
			break;
		case Method_moveBy: // 19
			env.toInt(args, 0);
			env.toInt(args, 1);
			break;
		case Method_moveTo: // 20
			env.toInt(args, 0);
			env.toInt(args, 1);
			break;
		case Method_navigate: // 21
			setLocation(env.toStr(args, 0));
			break;
		case Method_open: // 22
			return script_open(args, env);
		case Method_openDocument: // 23
			return script_openDocument(args, env);
		case Method_print: // 24
			script_print();
			break;
		case Method_prompt: // 25
			return script_prompt(args, env);
		case Method_releaseEvents: // 26
			env.toNative(args, 0);
			break;
		case Method_resizeBy: // 27
			env.toInt(args[0]);
			env.toInt(args[1]);
			break;
		case Method_resizeTo: // 28
			env.toInt(args[0]);
			env.toInt(args[1]);
			break;
		case Method_routeEvent: // 29
			env.toNative(args, 0);
			break;
		case Method_scroll: // 30
			// scroll and scrollTo share the same absolute-position path.
			script_scrollTo(env.toInt(args[0]), env.toInt(args[1]));
			break;
		case Method_scrollBy: // 31
			env.toInt(args[0]);
			env.toInt(args[1]);
			break;
		case Method_scrollTo: // 32
			script_scrollTo(env.toInt(args[0]), env.toInt(args[1]));
			break;
		case Method_setInterval: // 33
			return DynEnv.wrapInt(setTimer(args, env, true));
		case Method_setTimeout: // 34
			return DynEnv.wrapInt(setTimer(args, env, false));
		case Method_showModalDialog: // 35
			return script_showDialog(args, true, env);
		case Method_showModelessDialog: // 36
			return script_showDialog(args, false, env);
		case Method_stop: // 37
			storm.stopLoading(theView.getId());
			break;
		}
		return DynamicObject.VOID_MARK;
	}

	/**
	 * Narrows the name to one candidate by its length and then one or two characters at fixed
	 * positions, and the final equals confirms it. "clone" has length 5 and 'o' at index 2, so it
	 * picks "close", fails the check and returns 0. Every index read is below the length of its
	 * case, so no name can overrun.
	 */
	private static int toDynamicId(String prop) {
		String a = null;
		int result = 0;
		switch (prop.length()) {
		case 2: // id
			a = "id";
			result = ID_FLAG_GET_FIELD | FieldOnly_id;
			break;
		case 3: // top
			a = "top";
			result = ID_FLAG_GET_FIELD | FieldOnly_top;
			break;
		case 4: 
			switch (prop.charAt(1)) {
			case 'a': // name, back
				switch (prop.charAt(0)) {
				case 'n':
					a = "name";
					result = ID_FLAG_GET_FIELD | FieldOnly_name;
					break;
				case 'b':
					a = "back";
					result = ID_FLAG_WRAPPED_METHOD | Method_back;
					break;
				}
				break;
			case 'i': // find
				a = "find";
				result = ID_FLAG_WRAPPED_METHOD | Method_find;
				break;
			case 'l': // blur
				a = "blur";
				result = ID_FLAG_WRAPPED_METHOD | Method_blur;
				break;
			case 'o': // home
				a = "home";
				result = ID_FLAG_WRAPPED_METHOD | Method_home;
				break;
			case 'p': // open
				a = "open";
				result = ID_FLAG_WRAPPED_METHOD | Method_open;
				break;
			case 't': // stop
				a = "stop";
				result = ID_FLAG_WRAPPED_METHOD | Method_stop;
				break;
			case 'e': // self
				a = "self";
				result = ID_FLAG_GET_FIELD | FieldOnly_self;
				break;
			}
			break;
		case 5:
			switch (prop.charAt(2)) {
			case 'o': // close
				a = "close";
				result = ID_FLAG_WRAPPED_METHOD | Method_close;
				break;
			case 'e': // alert
				a = "alert";
				result = ID_FLAG_WRAPPED_METHOD | Method_alert;
				break;
			case 'i': // print
				a = "print";
				result = ID_FLAG_WRAPPED_METHOD | Method_print;
				break;
			case 'b': // debug
				a = "debug";
				result = ID_FLAG_WRAPPED_METHOD | Method_debug;
				break;
			case 'c': // focus
				a = "focus";
				result = ID_FLAG_WRAPPED_METHOD | Method_focus;
				break;
			case 'l': // pilot
				a = "pilot";
				result = ID_FLAG_GET_FIELD | FieldOnly_pilot;
				break;
			}
			break;
		case 6:
			switch (prop.charAt(5)) {
			case 's': // status, frames
				switch (prop.charAt(0)) {
				case 'f':
					a = "frames";
					result = ID_FLAG_GET_FIELD | FieldOnly_frames;
					break;
				case 's':
					a = "status";
					result = ID_FLAG_GET_FIELD | FieldOnly_status;
					break;
				}
				break;
			case 'l': // scroll
				a = "scroll";
				result = ID_FLAG_WRAPPED_METHOD | Method_scroll;
				break;
			case 't': // parent, prompt
				switch (prop.charAt(1)) {
				case 'a':
					a = "parent";
					result = ID_FLAG_GET_FIELD | FieldOnly_parent;
					break;
				// "prompt" ends in 't', so it lands here and not under 'r' below
				case 'r':
					a = "prompt";
					result = ID_FLAG_WRAPPED_METHOD | Method_prompt;
					break;
				}
				break;
			case 'r': // opener, prompt
				switch (prop.charAt(1)) {
				case 'p':
					a = "opener";
					result = ID_FLAG_GET_FIELD | FieldOnly_opener;
					break;
				case 'r':
					a = "prompt";
					result = ID_FLAG_WRAPPED_METHOD | Method_prompt;
					break;
				}
				break;
			case 'd': // closed
				a = "closed";
				result = ID_FLAG_GET_FIELD | FieldOnly_closed;
				break;
			case 'h': // length
				a = "length";
				result = ID_FLAG_GET_FIELD | FieldOnly_length;
				break;
			case 'y': // moveBy
				a = "moveBy";
				result = ID_FLAG_WRAPPED_METHOD | Method_moveBy;
				break;
			case 'o': // moveTo
				a = "moveTo";
				result = ID_FLAG_WRAPPED_METHOD | Method_moveTo;
				break;
			case 'w': // window
				a = "window";
				result = ID_FLAG_GET_FIELD | FieldOnly_window;
				break;
			case 'n': // screen
				a = "screen";
				result = ID_FLAG_GET_FIELD | FieldOnly_screen;
				break;
			}
			break;
		case 7:
			switch (prop.charAt(0)) {
			case 'f': // forward
				a = "forward";
				result = ID_FLAG_WRAPPED_METHOD | Method_forward;
				break;
			case 'd': // doClose
				a = "doClose";
				result = ID_FLAG_WRAPPED_METHOD | Method_doClose;
				break;
			case 't': // toolbar
				a = "toolbar";
				result = ID_FLAG_GET_FIELD | FieldOnly_toolbar;
				break;
			case 'm': // menubar
				a = "menubar";
				result = ID_FLAG_GET_FIELD | FieldOnly_menubar;
				break;
			case 'h': // history
				a = "history";
				result = ID_FLAG_GET_FIELD | FieldOnly_history;
				break;
			case 'c': // confirm
				a = "confirm";
				result = ID_FLAG_WRAPPED_METHOD | Method_confirm;
				break;
			}
			break;
		case 8: 
			switch (prop.charAt(0)) {
			case 'l': // location
				a = "location";
				result = ID_FLAG_GET_FIELD | FieldOnly_location;
				break;
			case 'd': // document
				a = "document";
				result = ID_FLAG_GET_FIELD | FieldOnly_document;
				break;
			case 's': 
				switch (prop.charAt(6)) {
				case 'T': // scrollTo
					a = "scrollTo";
					result = ID_FLAG_WRAPPED_METHOD | Method_scrollTo;
					break;
				case 'B': // scrollBy
					a = "scrollBy";
					result = ID_FLAG_WRAPPED_METHOD | Method_scrollBy;
					break;
				}
				break;
			case 'r': 
				switch (prop.charAt(6)) {
				case 'T': // resizeTo
					a = "resizeTo";
					result = ID_FLAG_WRAPPED_METHOD | Method_resizeTo;
					break;
				case 'B': // resizeBy
					a = "resizeBy";
					result = ID_FLAG_WRAPPED_METHOD | Method_resizeBy;
					break;
				}
				break;
			case 'n': // navigate
				a = "navigate";
				result = ID_FLAG_WRAPPED_METHOD | Method_navigate;
				break;
			}
			break;
		case 9: 
			switch (prop.charAt(0)) {
			case 'n': // navigator
				a = "navigator";
				result = ID_FLAG_GET_FIELD | FieldOnly_navigator;
				break;
			case 's': // statusbar
				a = "statusbar";
				result = ID_FLAG_GET_FIELD | FieldOnly_statusbar;
				break;
			}
			break;
		case 10: 
			switch (prop.charAt(1)) {
			case 'x': // execScript
				a = "execScript";
				result = ID_FLAG_WRAPPED_METHOD | Method_execScript;
				break;
			case 'n': // innerWidth
				a = "innerWidth";
				result = ID_FLAG_GET_FIELD | FieldOnly_innerWidth;
				break;
			case 'u': // outerWidth
				a = "outerWidth";
				result = ID_FLAG_GET_FIELD | FieldOnly_outerWidth;
				break;
			case 'o': // routeEvent
				a = "routeEvent";
				result = ID_FLAG_WRAPPED_METHOD | Method_routeEvent;
				break;
			case 'e': // setTimeout
				a = "setTimeout";
				result = ID_FLAG_WRAPPED_METHOD | Method_setTimeout;
				break;
			case 'c': // scrollbars
				a = "scrollbars";
				result = ID_FLAG_GET_FIELD | FieldOnly_scrollbars;
				break;
			}
			break;
		case 11: 
			switch (prop.charAt(0)) {
			case 'p': 
				switch (prop.charAt(4)) {
				case 'Y': // pageYOffset
					a = "pageYOffset";
					result = ID_FLAG_GET_FIELD | FieldOnly_pageYOffset;
					break;
				case 'X': // pageXOffset
					a = "pageXOffset";
					result = ID_FLAG_GET_FIELD | FieldOnly_pageXOffset;
					break;
				case 'o': // personalbar
					a = "personalbar";
					result = ID_FLAG_GET_FIELD | FieldOnly_personalbar;
					break;
				}
				break;
			case 'i': // innerHeight
				a = "innerHeight";
				result = ID_FLAG_GET_FIELD | FieldOnly_innerHeight;
				break;
			case 'o': // outerHeight
				a = "outerHeight";
				result = ID_FLAG_GET_FIELD | FieldOnly_outerHeight;
				break;
			case 'h': // handleEvent
				a = "handleEvent";
				result = ID_FLAG_WRAPPED_METHOD | Method_handleEvent;
				break;
			case 'l': // locationbar
				a = "locationbar";
				result = ID_FLAG_GET_FIELD | FieldOnly_locationbar;
				break;
			case 's': // setInterval
				a = "setInterval";
				result = ID_FLAG_WRAPPED_METHOD | Method_setInterval;
				break;
			case 'r': // returnValue
				a = "returnValue";
				result = ID_FLAG_GET_FIELD | FieldOnly_returnValue;
				break;
			}
			break;
		case 12: 
			switch (prop.charAt(0)) {
			case 'c': // clearTimeout
				a = "clearTimeout";
				result = ID_FLAG_WRAPPED_METHOD | Method_clearTimeout;
				break;
			case 'o': // openDocument
				a = "openDocument";
				result = ID_FLAG_WRAPPED_METHOD | Method_openDocument;
				break;
			}
			break;
		case 13: 
			switch (prop.charAt(2)) {
			case 'f': // defaultStatus
				a = "defaultStatus";
				result = ID_FLAG_GET_FIELD | FieldOnly_defaultStatus;
				break;
			case 'p': // captureEvents
				a = "captureEvents";
				result = ID_FLAG_WRAPPED_METHOD | Method_captureEvents;
				break;
			case 'e': // clearInterval
				a = "clearInterval";
				result = ID_FLAG_WRAPPED_METHOD | Method_clearInterval;
				break;
			case 'l': // releaseEvents
				a = "releaseEvents";
				result = ID_FLAG_WRAPPED_METHOD | Method_releaseEvents;
				break;
			}
			break;
		case 15: 
			switch (prop.charAt(0)) {
			case 'd': // dialogArguments
				a = "dialogArguments";
				result = ID_FLAG_GET_FIELD | FieldOnly_dialogArguments;
				break;
			case 's': // showModalDialog
				a = "showModalDialog";
				result = ID_FLAG_WRAPPED_METHOD | Method_showModalDialog;
				break;
			}
			break;
		case 18: // showModelessDialog
			a = "showModelessDialog";
			result = ID_FLAG_WRAPPED_METHOD | Method_showModelessDialog;
			break;
		case 21: // enableExternalCapture
			a = "enableExternalCapture";
			result = ID_FLAG_WRAPPED_METHOD | Method_enableExternalCapture;
			break;
		case 22: // disableExternalCapture
			a = "disableExternalCapture";
			result = ID_FLAG_WRAPPED_METHOD | Method_disableExternalCapture;
			break;
		}
		// The result is 0 for any name that has no candidate or does not match it exactly.
		return (a != null && a.equals(prop)) ? result : 0;
	}

	/**
	 * A queued timer that carries all it needs to run again: the whole argument array, the
	 * environment of the call that set it, and its delay. Its code runs through the scripter of
	 * that environment.
	 */
	static final class ScriptTimer extends EventDispatchThread.Item {
		
		ScriptTimer(WindowObj window) {
			this.window = window;
		}
		
		final WindowObj window;
		
		int timer_id;
		
		boolean shouldRepeat;
		
		long delay;
		
		Object[] args;
		
		DynEnv env;
		
		protected void execute() {
			// With no pilot, for example after detach, the timer is dropped without being
			// rescheduled.
			Pilot pilot = window.getPilot();
			if (pilot != null) {
				// known while its code runs, so a clearInterval there can stop it
				window.runningTimer = this;
				boolean done = env.getScripter().evalTimerCode(window, args, pilot);
				window.runningTimer = null;
				// An interval is rescheduled only when evalTimerCode returns true and shouldRepeat
				// is still set. A TimerCleaner made while the code ran will have cleared
				// shouldRepeat.
				if (done) {
					if (shouldRepeat) {
						// The same object is queued again, so its timer_id stays valid for a later
						// clearInterval.
						window.theView.getEventDispatchThread().invokeLater(this, delay);
					}
				}
			}
		}
	} // class ScriptTimer
	
	/**
	 * Closes the window's viewport by id when the event thread runs it, which script_close
	 * schedules for 500 ms later.
	 */
	static final class WindowCloser extends EventDispatchThread.Item {
		
		WindowCloser(WindowObj window) {
			this.window = window;
		}

		WindowObj window;
		
		protected void execute() {
			window.storm.closeViewport(window.theView.getId());
		}

	}
	
	/**
	 * Selects the timers to remove from the event thread's queue: all of this window's timers when
	 * clear_all is set, or else only the one with timer_id.
	 */
	static final class TimerCleaner implements EventDispatchThread.Filter {

		TimerCleaner(WindowObj window, int timer_id, boolean clear_all) {
			this.window = window;
			this.timer_id = timer_id;
			this.clear_all = clear_all;
			// The timer that runs now is out of the queue, and an interval would come back
			// after its code: it is told not to.
			ScriptTimer running = window.runningTimer;
			if (running != null && (clear_all || running.timer_id == timer_id)) {
				running.shouldRepeat = false;
			}
		}
		
		WindowObj window;
		
		int timer_id;
		
		boolean clear_all;
		
		/**
		 * Returns false for a matching timer of this window and true for everything else,
		 * including other windows' timers with the same id.
		 */
		public boolean filterItem(EventDispatchThread.Item item) {
			if (item instanceof ScriptTimer) {
				ScriptTimer timer = (ScriptTimer) item;
				if (timer.window == window && (clear_all || timer.timer_id == timer_id)) {
					return false;
				}
			}
			return true;
		}

	}

} // class WindowObj
