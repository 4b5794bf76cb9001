/*
 * Runs ECMAScript for the browser engine on the Rhino interpreter, and converts engine objects
 * into script objects and back. Every eval entry point follows the same steps: find the window for
 * the pilot's viewport, enter a ContextData, build the scope and `this` wrappers, run the code,
 * notify the pilots, then release the context in a finally block. Script errors come back as
 * return values, not as thrown exceptions. Each compiled script text is stored under a generated
 * source name in a size-bounded FIFO cache. init must run first, because it sets `storm` and
 * builds the shared `top` scope that other wrappers use as parent.
 */
package ice.scripters.js;

import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.scripters.NavigatorObj;
import ice.scripters.WindowObj;
import ice.storm.DocumentProxy;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.Defs;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapHandler;
import org.mozilla.javascript.Wrapper;

    /**
     * Acts as Rhino's WrapHandler, so the same custom wrapping rules apply to values Rhino wraps
     * and to results read from dynamic objects.
     */
    public class TheScripter extends Scripter implements WrapHandler {

        // -----------------  ECMA->exceptions  -------------------

        static RuntimeException ecmaError(String messageId, Object arg1) {
            // Formats the message from Rhino's message table and returns the exception instead of
            // throwing it, so callers write `throw ecmaError(...)` and the compiler sees the
            // branch end.
            return Context.reportRuntimeError(ScriptRuntime.getMessage(messageId, new Object[] {arg1}));
        }

        static RuntimeException ecmaError(String messageId, Object arg1, Object arg2) {
            return Context.reportRuntimeError(ScriptRuntime.getMessage(messageId, new Object[] {arg1, arg2}));
        }

        static RuntimeException notAFunction(Object object) {
            return ecmaError("msg.isnt.function", object);
        }


        // -------------  debugger support ---------------
        // maps generated source names to the script source text
        final Hashtable debug_sources = new Hashtable();

        /**
         * Holds generated source names in insertion order, which makes it the FIFO order for
         * evicting entries from debug_sources.
         */
        final Vector /*<String> */ debug_list = new Vector();
        /**
         * The limit is 40960, counted in characters of stored script text, not bytes.
         */
        private final static int MAX_DEBUG_SOURCE_CACHE = 40*1024;
        /**
         * Running total of the lengths of the texts in debug_sources; it is kept in step by
         * debug_mapSourceName and debug_check_cache_size.
         */
        private int debug_source_cache_size;
        /**
         * Grows by one for each compiled text, so each generated name is unique for the life of
         * this scripter.
         */
        private int debug_source_index;


        private String debug_makeBugReport(String sourceCode, int at) {
            BufferedReader sr = new BufferedReader(new StringReader(sourceCode));
            StringBuffer sb = new StringBuffer();
            String bug = null;
            synchronized (sb) {
                String s;
                int line = 0;
                try {
                    while ((s = sr.readLine()) != null) {
                        if (at == line) {
                            bug = new StringBuffer("!!!!!!!!!!!!!!!!!!!!! BUG LINE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n")
                                    .append(line).append(": ")
                                    .append(s).append("\n")
                                    .append("!!!!!!!!!!!!!!!!!!!!! END OF BUG LINE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n").toString();
                            sb.append(bug);
                        } else {
                            sb.append(line).append(": ").append(s).append("\n");
                        }
                        line++;
                    }
                } catch (IOException e) {
                }
                sb.append("\n\n");
                if (bug != null) {
                    sb.append(bug);
                }
                return sb.toString();
            }
        }

        void debug_handleEcmaError(String sourceURL, int lineNumber, String mainFault) {
            String realSource = null;
            if (sourceURL != null) {
                realSource = (String) debug_sources.get(sourceURL);
            }
        }

        private void debug_handleEcmaError(EcmaError ee) {
            debug_handleEcmaError(ee.getSourceName(), ee.getLineNumber(), ee.toString());
        }

        private String debug_mapSourceName(String sourceName, String realSourceURL) {
    // create fake source name
            String newName = new StringBuffer("source_").append(debug_source_index++).toString();
            debug_list.addElement(newName);
            // The second argument is the script text itself, as eval and evalEventHandler pass it,
            // so the map gives back the exact compiled source for a name that appears in an error.
            debug_sources.put(newName, realSourceURL);
    // account for the cached source size
            debug_source_cache_size += realSourceURL.length();
            // Runs after the new text is counted, so the entry just added can be evicted at once
            // if it alone is larger than the limit.
            debug_check_cache_size();
            return newName;
        }

        private void debug_check_cache_size() {
            // Evicts the oldest names first. For example, with the limit of 40960, adding a
            // 5000-character text to a total of 38000 gives 43000, and entries are removed from
            // the front of the list until the total is 40960 or less.
            while (debug_source_cache_size > MAX_DEBUG_SOURCE_CACHE) {
                // If the size total is over the limit but no names are left, the map and total are
                // reset to zero, so the loop cannot run forever.
                if (debug_list.isEmpty()) {
                    debug_sources.clear();
                    debug_source_cache_size = 0;
                    return;
                }

                String fifo = (String)debug_list.firstElement();
                String fifoItem = (String)debug_sources.get(fifo);
                // A name whose text is no longer in the map is still dropped from the list, but
                // the size total is not lowered for it.
                if (fifoItem != null) {
                    debug_sources.remove(fifo);
                    debug_source_cache_size -= fifoItem.length();
                }
                debug_list.removeElementAt(0);
            }
        }


        public String scripterName() {
            return "ECMAScript";
        }

        public boolean isScripterUrl(String url) {
            // The colon must be at index 10 because both accepted prefixes are ten characters
            // long. For example, "javascript:go()" matches case-insensitively, but "js:go()" and a
            // URL with an earlier colon do not.
            if (url.indexOf(':') == 10) {
                if ("ECMAScript".regionMatches(true, 0, url, 0, 10)) {
                    return true;
                }
                if ("JavaScript".regionMatches(true, 0, url, 0, 10)) {
                    return true;
                }
            }
            return false;
        }


        // --------------------- wrapping  ----------------
        public DynamicObject extractDynamic(Scriptable js) {
            // Walks the prototype chain and returns the first wrapper that unwraps to a
            // DynamicObject. This finds the element behind an applet wrapper, whose prototype is
            // the element's wrap. Returns null if no link in the chain matches.
            while (js != null) {
                if (js instanceof Wrapper) {
                    Object x = ((Wrapper) js).unwrap();
                    if (x instanceof DynamicObject) {
                        return (DynamicObject) x;
                    }
                }
                js = js.getPrototype();
            }
            return null;
        }

        public Object queryField(Scriptable thiz, DynamicObject dyn, String name) {
            // Reads through the shared env and converts the result with the same rules used for
            // slot reads.
            return wrapDynamicResult(thiz, dyn.getDynamicValue(name, env));
        }

        public Object querySlot(Scriptable thiz, DynamicObject dyn, String name) {
            return wrapDynamicResult(thiz, dyn.getSlot(name, env));
        }

        public Object querySlot(Scriptable thiz, DynamicObject dyn, int index) {
            return wrapDynamicResult(thiz, dyn.getSlot(index, env));
        }

        public DynamicMethodWrap wrapDynamicMethod(DynamicObject dyn, String name) {
            return new DynamicMethodWrap(dyn, name, this);
        }

        private Object applyCustomWrap(Object value) {
            // Strings, numbers, booleans and objects that are already Scriptable pass through
            // unchanged, because Rhino uses them as script values directly.
            if (value instanceof String
                ||      value instanceof Number
                ||      value instanceof Boolean
                ||      value instanceof Scriptable) {
                return value;
            }
            if (value instanceof DynamicObject) {
                return getWrap((DynamicObject) value);
            }
            if (value instanceof URL) {
                return value.toString();
            }
            if (value instanceof Character) {
                // Converts a char to its numeric code: 'A' becomes DynEnv.wrapInt(65), not a
                // one-letter string.
                return DynEnv.wrapInt( ((Character)value).charValue() );
            }
            // Null means no custom rule applies; wrapDynamicResult then falls back to
            // NativeJavaObject.wrap.
            return null;
        }

        public Object wrapDynamicResult(Scriptable thiz, Object value) {
            Object result;
            if (value == null) {
                result = null;
            } else if (value == Defs.NOT_FOUND) {
                result = Scriptable.NOT_FOUND;
            } else {
                result = applyCustomWrap(value);
                if (result == null) {
                    result = NativeJavaObject.wrap(thiz, value, null);
                }
            }
            return result;
        }

        public Object wrap(Scriptable scope, Object value, Class staticType) {
            return applyCustomWrap(value);
        }

        public Scriptable getWrap(DynamicObject dyn) {
            // Builds a new wrapper on every call; nothing is cached here.
            return setupNewWrap(dyn);
        }

        public JS_Window getWrap(WindowObj win) {
            return new JS_Window(win, this);
        }

        public Scriptable setupNewWrap(DynamicObject dyn) {
    // DynamicReflection:
    // Java-reflected:     create: NativeJavaObject(getped(live.document), dyn.javaReflectionTarget())
    // DynamicProxy:       create: DynamicWithReflection(live.document, dyn)
    // nodes are wrapped with the wrap of their owner document as parent scope
            if (dyn instanceof WindowObj) {
                // Windows are checked first because they get their own wrapper type, JS_Window,
                // and no parent scope.
                return new JS_Window((WindowObj)dyn, this);
            }

            Scriptable wrap;

            if(dyn instanceof DocumentProxy) {
                Viewport vp = ((DocumentProxy)dyn).getViewport();
                Scriptable vpHost = getViewportWrapper(vp);
                // A document proxy and a DDocument both use their viewport's window wrapper as
                // host, so names not found on the document can resolve through the window.
                wrap = new JS_Dynamic(dyn, this, vpHost);
            } else if(dyn instanceof DNode) {
                if(dyn instanceof DDocument) {
                    DDocument dDoc = (DDocument)dyn;
                    Viewport vp = dDoc.getDocumentVieport();
                    Scriptable vpHost = getViewportWrapper(vp);
                    wrap = new JS_Dynamic(dDoc, this, vpHost);
                } else if(dyn instanceof DAppletElement) {
                    wrap = createAppletWrap((DAppletElement)dyn);
                } else {
                    // Ordinary nodes take a new wrap of their owner document as parent scope.
                    // Resolving a node therefore also builds a document wrapper and, through it, a
                    // window wrapper.
                    Scriptable ownerDocWrap = getWrap(((DNode)dyn).getOwnerDDocument());
                    wrap = createWrap(dyn, ownerDocWrap, null);
                }
            } else {
                // Objects outside the DOM are scoped directly under the shared top object that
                // init builds.
                wrap = createWrap(dyn, top, null);
            }
            return wrap;
        }

        private Scriptable createAppletWrap(DAppletElement dApp) {
            Applet app = dApp.getApplet();

            if(app == null) {
                // Returns null while the element has no Applet instance, so script sees no object
                // for it yet.
                return null;
            } else {
                Scriptable docScriptable = getWrap(dApp.getOwnerDDocument());
                Scriptable dHost = newWrap(dApp, docScriptable);
                // The applet's Java members are looked up first. Names not found there fall
                // through the prototype link to the element's DOM properties.
                Scriptable wrap = new NativeJavaObject(docScriptable, app, app.getClass());
                wrap.setPrototype(dHost);
                return wrap;
            }
        }

        private Scriptable createWrap(DynamicObject dyn, Scriptable docScriptable, Scriptable jsProto) {
            Scriptable wrap = newWrap(dyn, docScriptable);
            if (jsProto != null) {
                wrap.setPrototype(jsProto);
            }
            return wrap;
        }

        private Scriptable newWrap(DynamicObject dyn, Scriptable docScriptable) {
            Object javaFoR = dyn.javaReflectionTarget();
            Scriptable wrap;
            if (javaFoR == null) {
                wrap = new JS_Dynamic(dyn, this);
                // With no reflection target, the generic dynamic wrapper is used and attached
                // under the document scope after construction.
                wrap.setParentScope(docScriptable);
            } else if (javaFoR instanceof DynamicObject) {
    // the reflection target is another dynamic object that stands in for this one
                wrap = new DynamicWithReflection(docScriptable, (DynamicObject)javaFoR, this);
            } else {
                // A plain Java reflection target is exposed by Java reflection on its runtime
                // class.
                wrap = new NativeJavaObject(docScriptable, javaFoR, javaFoR.getClass());
            }
            return wrap;
        }

        public Scriptable getViewportWrapper(Viewport vp) {
            // Any viewport is turned into its WindowObj before wrapping, so scripts in that
            // viewport see the window object as their global.
            return getWrap(WindowObj.getWindowObj(vp, storm));
        }

        private Scriptable getThisWrap(DynamicObject thizDyn, WindowObj vw) {
            Scriptable thiz;
            if (thizDyn == null) {
                // With no element given, `this` is the window, as for code run at top level.
                thiz = getWrap(vw);
            } else {
                thiz = getWrap(thizDyn);
            }
            return thiz;
        }

        private Scriptable getScopeWrap(DynamicObject scopeDyn, WindowObj vw) {
            Scriptable scope;
            if (scopeDyn == null) {
                scope = getWrap(vw);
            } else if (scopeDyn instanceof WindowObj) {
                scope = getWrap((WindowObj)scopeDyn);
            } else {
                // For an element, names resolve first in the window wrap inside EventHandlerScope,
                // then in the parent scope, which is the element's own wrap.
                EventHandlerScope evScope = new EventHandlerScope(getWrap(vw));
                evScope.setParentScope(getWrap(scopeDyn));
                scope = evScope;
            }
            return scope;
        }

        // --------------------- initialization stuff  ----------------
        StormBase storm;
        /**
         * The shared root scope that holds the standard objects, navigator, Image and persistent
         * Java objects; it is null until init runs.
         */
        private NativeObject top;
        /**
         * Passed to every getDynamicValue and getSlot call, so dynamic objects convert values in
         * the same way.
         */
        public final EcmaEnv env = new EcmaEnv(this);

        public TheScripter() {
        }

        public void init(StormBase storm) {
            this.storm = storm;

            // The context is entered with no window, because at this point no viewport exists.
            ContextData cd = enterContext(null);
            try {
                top = new NativeObject();
                // The second argument false leaves the standard objects writable, so page scripts
                // may change them.
                cd.js_context.initStandardObjects(top, false);

                Scriptable navigator = setupNewWrap(new NavigatorObj());
                // READONLY stops scripts from assigning a new value to navigator.
                top.defineProperty("navigator", navigator, ScriptableObject.READONLY);

                // Defines a minimal Image constructor whose instances report as already complete,
                // with empty src and zero size.
                cd.js_context.evaluateString(top, "function Image() {this.src=\"\"; this.width=0; this.height=0; this.complete=true;}", null, 0, JS_Security.secureObj);

            } catch (Exception e) {
            } finally {
                // The context is released in the finally block even when setup fails; errors
                // during setup are caught and ignored.
                wipeTheContext(cd);
            }
        }

        public void dispose() {
        }


         ////////////////////////////////////////////////////////////////////
         //	Viewports and Views processing
         ////////////////////////////////////////////////////////////////////

        public void clearViewport(Viewport vp) {
            // Clears the window's slots but keeps the wrapper attached, unlike removeViewport.
            WindowObj jsw = (WindowObj)vp.getDynamicWrapper();
            if (jsw != null) {
                jsw.unlinkAllSlots();
            }
        }

        public void removeViewport(Viewport vp) {
            Vector v = new Vector();
            vp.getViewAndAllChildren(v);
            // Iterates from the end of the collected list, covering the viewport and all of its
            // descendants.
            for (int i = v.size(); i-- != 0;) {
                WindowObj jsw = (WindowObj)((Viewport)v.elementAt(i)).getDynamicWrapper();
                if (jsw != null) {
                    jsw.detachFromStorm();
                }
            }
        }

        public void addViewport(Viewport vp) {
            return;
        }

        private static String evilString = "window.eval";
        private static String niceString = "/*FCK*/eval";

        /**
         * Replaces the first occurrence of "window.eval" with a text of the same length, so
         * character offsets in the script stay the same.
         */
        private final String cleanScript(String src) {
            int pos = src.indexOf(evilString);
            if( pos == -1 )
                return src;
            StringBuffer sb = new StringBuffer(src);
            for(int i = 0; i < evilString.length(); i++)
                sb.setCharAt(i+pos, niceString.charAt(i));
            return new String(sb);
        }

        public Object eval(DynamicObject scope, String script, String url, int startLine, Pilot pilot) {
            // The window always comes from the pilot's viewport, even when a different scope
            // object is given.
            WindowObj win = WindowObj.getWindowObj(pilot.getPilotViewport(), storm);
            ContextData cd = enterContext(win);
            try {
                Scriptable scopeWrap = getScopeWrap(scope, win);

                Object result;
                script = cleanScript( script );
                try {
                    // Stores the cleaned text under a generated name, so an error's source name
                    // can be mapped back to the code that ran.
                    String sn =  debug_mapSourceName(url, script);
                    result = cd.js_context.evaluateString(scopeWrap, script, sn, startLine, JS_Security.secureObj);
                } catch (EcmaError ee) {
                    debug_handleEcmaError(ee);
                    // Script errors go to the pilot's listeners and are returned as the result.
                    // Callers must check whether the result is a Throwable.
                    pilot.firePropertyChange("scriptException", ee, scripterName());
                    result = ee;
                } catch (Exception e) {
                    result = e;
                } finally {
                    // Pilots are notified after every run, including failed ones, because a script
                    // may have changed the page before it failed.
                    modifiedByScript();
                }
                return result;
            } finally {
                // Paired with enterContext above; the context is released even if building the
                // scope wrapper throws.
                wipeTheContext(cd);
            }
        }

        public Object evalEventHandler(DynamicObject scope, Object handler, Object evDynamic, String url, int startLine, Pilot pilot) {
            WindowObj win = WindowObj.getWindowObj(pilot.getPilotViewport(), storm);
            ContextData cd = enterContext(win);
            try {
                Scriptable scopeWrap = getScopeWrap(scope, win);

                Object result = null;
                Function fun = null;
                try {
                    if (handler instanceof Function) {
                        fun = (Function)handler;
                    } else if (handler instanceof String) {
                                String body = (String)handler;
                                // A handler given as text is compiled as a function with one
                                // parameter, event. For example, "go(1)" becomes "function(event)
                                // { go(1); }", so the body can refer to event.
                                body = new StringBuffer("function(event) { ")
                                        .append(cleanScript(body))
                                        .append("; }")
                                        .toString();
                                String sn = debug_mapSourceName(url, body);
                                fun = cd.js_context.compileFunction(scopeWrap, body, sn, startLine, JS_Security.secureObj);
                            }
                    if (fun != null) {
                        // The event object is exposed by Java reflection, with the window's
                        // wrapper as its scope.
                        NativeJavaObject eventWrap = new NativeJavaObject(getWrap(win), evDynamic, evDynamic.getClass());
                        Object[] args = { eventWrap };
                        Scriptable thiz = getThisWrap(scope, win);
                        // A handler that is neither a Function nor a String is skipped, and the
                        // result stays null.
                        result = fun.call(cd.js_context, scopeWrap, thiz, args);
                    }
                } catch (EcmaError ee) {
                    debug_handleEcmaError(ee);
                    pilot.firePropertyChange("scriptException", ee, scripterName());
                    result = ee;
                } catch (Exception e) {
                    result = e;
                } finally {
                    modifiedByScript();
                }
                return result;
            } finally {
                wipeTheContext(cd);
            }
        }

        public Object evalFunction(DynamicObject scope, Function fun, Object[] args, Pilot pilot) {
            WindowObj win = WindowObj.getWindowObj(pilot.getPilotViewport(), storm);
            ContextData cd = enterContext(win);
            try {
                Scriptable scopeWrap = getScopeWrap(scope, win);

                Object result;
                try {
                    Scriptable thiz = getThisWrap(scope, win);
                    // `this` is the element when a scope is given, otherwise the window. Arguments
                    // are passed to Rhino unchanged.
                    result = fun.call(cd.js_context, scopeWrap, thiz, args);
                } catch (EcmaError ee) {
                    debug_handleEcmaError(ee);
                    pilot.firePropertyChange("scriptException", ee, scripterName());
                    result = ee;
                } catch (Exception e) {
                    result = e;
                } finally {
                    modifiedByScript();
                }
                return result;
            } finally {
                wipeTheContext(cd);
            }
        }

        public boolean evalTimerCode(DynamicObject scope, Object[] args, Pilot pilot) {
            Object arg = args[0];
            if (arg instanceof Function) {
                // A Function receives the extra arguments alone, as its first arguments.
                Object[] extra = new Object[args.length > 2 ? args.length - 2 : 0];
                for (int i = 0; i != extra.length; i++) {
                    extra[i] = args[i + 2];
                }
                evalFunction(scope, (Function)arg, extra, pilot);
            } else {
                String script = arg.toString();
                if (args.length > 2) {
                    // Any text from the first '(' onward is replaced with a new argument list. For
                    // example, "f()" with extra arguments 1 and 2 becomes "f(1,2)", and "g" with
                    // no parenthesis becomes "g(1,2)".
                    int pos = script.indexOf('(');
                    if (pos < 0) {
                        pos = script.length();
                    }
                    StringBuffer sb = new StringBuffer();
                    synchronized (sb) {
                        sb.append(script);
                        sb.setLength(pos);
                        sb.append('(');
                        for (int i = 2; i != args.length; i++) {
                            if (i != 2) {
                                sb.append(',');
                            }
    // arguments are inserted without any quoting
                            sb.append(env.toStr(args[i]));
                        }
                        sb.append(')');
                        script = sb.toString();
                    }
                }
                eval(scope, script, "<timer>", 0, pilot);
            }
            // Returns true even when the script fails, because eval and evalFunction report errors
            // through their return value.
            return true;
        }

        void modifiedByScript() {
            Vector v = new Vector();
            storm.getAllVieports(v);
            // Only viewports that have both a pilot and a window wrapper are notified; viewports
            // never touched by script are skipped.
            for (int i = v.size(); i-- != 0;) {
                Viewport vp = (Viewport)v.elementAt(i);
                Pilot pilot = vp.getPilot();
                if (pilot != null) {
                    WindowObj jsw = (WindowObj)vp.getDynamicWrapper();
                    if (jsw != null) {
                        pilot.modifiedByScript();
                    }
                }
            }
        }

        public void addScriptDriver(Pilot pilot) {
        }

        public void removeScriptDriver(Pilot pilot) {
        }

        public void addPersistentJavaObject(Object obj, Class statType, String name, int access) {
            // The object is exposed under its declared static type, not its runtime class, and
            // defined on top so that every window's scope can resolve it.
            Scriptable wrap = new NativeJavaObject(top, obj, statType);
            top.defineProperty(name, wrap, access);
        }

        public void suspend() {
        }

        public void resume() {
        }

        public Scriptable getTop() {
            return top;
        }


        ContextData enterContext(WindowObj win) {
            // Each call returns a new ContextData. Every caller pairs it with wipeTheContext in a
            // finally block.
            return new ContextData(this, win);
        }

        void wipeTheContext(ContextData cleanup) {
            cleanup.release();
        }

        public static TheScripter currentScripter() {
            // Resolves the scripter bound to the calling thread's context. The cast assumes that
            // scripter is this class.
            return (TheScripter)Scripter.contextScripter();
        }

    }
