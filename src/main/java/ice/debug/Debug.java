/*
 * Static logging helpers that write to one stream: stderr where the path separator is '/', and
 * stdout otherwise. They print messages, exceptions and stack traces, and read boolean switches
 * from system properties. The private constructor is used only by stack(), which builds a trace
 * with a message and prints it without throwing.
 */
package ice.debug;

import java.io.File;
import java.io.PrintStream;

/**
  Since this is a RuntimeException you do not need to put
  <CODE>throws</CODE> or <CODE>try/catch</CODE> around this class.
 */


public class Debug extends RuntimeException {
  /**
   * The stream is chosen once, when the class loads.
   */
  private static final PrintStream ps =
    (File.separatorChar == '/')
      ? System.err
      : System.out;
  /**
   * This controls whether methods in the Debug are to be used or not.<br>
   * It should be true as a default.
   */
  public static final boolean on = true;

  /**
   * Read once when the class loads, so later changes to the property have no effect.
   */
  public static final boolean use_base_as_location = get_debug_property("ice.debug.use_base_as_location");

  private static boolean get_debug_property(String name) {
    try {
      String s = System.getProperty(name);
      // Case-insensitive on, yes, true, ja or 1 gives true; any other value, or an unset property,
      // gives false.
      return s != null &&
        (s.equalsIgnoreCase("on")   ||
         s.equalsIgnoreCase("yes")  ||
         s.equalsIgnoreCase("true") ||
         s.equalsIgnoreCase("ja")   ||
         s.equalsIgnoreCase("1"));
    } catch (RuntimeException e) {
      // A RuntimeException from the property lookup, such as a SecurityException, also gives
      // false.
      return false;
    }
  }

  private Debug(String msg) { super(msg); }

  public static void println(String msg) { ps.println(msg); }

  public static void p(String msg) { ps.println(msg); }

  public static void println(Object object, String msg) {
    ps.println("[" + object + "] " + msg);
  }

  /**
   * The "<fill in>" text is printed as it stands.
   */
  public static void notImplWarn(Object object, String method, Object extra) {
    ps.println(
      "!!!NOT IMPLEMENTED: Please report to your testing officer the following:\n" +
      "   URL: <fill in>, Object: " + object + ", Method: " + method + ", Extra: " + extra);
  }

  public static void ex(String msg, Throwable e) {
    ps.println(msg);
    ps.println("EXCEPTION: " + e);
    e.printStackTrace(ps);
  }

  public static void ex(Throwable e) {
    ps.println("EXCEPTION: " + e);
    e.printStackTrace(ps);
  }

  public static void stack(String msg) {
    // For example, stack("x") prints a trace headed "|x| Stack Trace", and a null message gives
    // plain "Stack Trace".
    final Throwable stackTrace = new Debug(
      msg == null ? "Stack Trace" : "|" + msg + "| " + "Stack Trace");
      // Records the stack at this call, and the trace is printed, not thrown.
      stackTrace.fillInStackTrace();
      stackTrace.printStackTrace(ps);
  }

  public static void stack() { stack(null); }
}
