package ice.debug;

import java.io.File;
import java.io.PrintStream;

/**
 * This represents some rather rare conditions that should always be true.
 * They are used during development and then turned off for releases.<br>
 * To turn all Assert off, set the <code>Assert.on</code> variable to false.<br>
 */

public class Assert extends RuntimeException {
  /**
   * Output goes to System.err when the file separator is '/', otherwise to System.out.
   */
  private static final PrintStream ps =
    (File.separatorChar == '/')
      ? System.err
      : System.out;
  /**
   * This should be false when shipping the code. It controls
   * if assertions are to be run or not.
   */
  public static boolean on = true;

  /**
   * The message and stack trace are printed when the exception is built, so they are logged even
   * if a caller catches it.
   */
  private Assert(String msg) { super(msg); ps.println(msg); printStackTrace(ps); }

  static {
    if (!on) { // refuse to be loaded while checks are off
      String msg =
"!!INVALID USAGE OF ASSERT!!.\n" +
"  This class should never be loaded with checks off.\n" +
"  Check for missed condition 'if (assert)' before any usage of Assert.";

      ps.println(msg);
      throw new Assert(msg);
    }
  }


  /**
   * Asserts that the proposition passed as argument is true.
   * The meaning of this assertion: This is always true beforehand.
   */
  public static void precond(boolean proposition) {
    if (on) {
      if (!proposition) { throw new Assert("!!PRECONDITION VIOLATION!!"); }
    }
  }

  /**
   * Asserts that the proposition passed as argument is true.
   * The meaning of this assertion: This is always true afterwards.
   */
  public static void postcond(boolean proposition) {
    if (on) {
      if (!proposition) { throw new Assert("!!POSTCONDITION VIOLATION!!"); }
    }
  }

  /**
   * Just checks that the proposition passed as argument is true.
   */
  public static void check(boolean proposition) {
    if (on) {
      if (!proposition) { throw new Assert("!!CHECK VIOLATION!!"); }
    }
  }

  /**
   * Passes only when off >= 0, len >= 0, buf is non-null and off + len <= buf.length. For example,
   * with a length of 10 and off 4, len 6 passes and len 7 fails.
   */
  public static void checkRange(byte[] buf, int off, int len) {
    boolean f;
    if (on) { if (!(f = off >= 0))      throw new Assert("!!CHECK VIOLATION!!"); }
    if (on) { if (!(f = len >= 0))      throw new Assert("!!CHECK VIOLATION!!"); }
    if (on) { if (!(f = (buf != null))) throw new Assert("!!CHECK VIOLATION!!"); }
    // buf.length is read even when on is false, so a null buf then throws NullPointerException
    // instead of returning.
    f = (off <= buf.length);
    if (on) {
      if (!f)   throw new Assert("!!CHECK VIOLATION!!");
    }
    // Comparing with buf.length - off avoids the overflow that off + len could hit. The
    // subtraction cannot wrap, because off is already between 0 and buf.length.
    f = (len <= (buf.length - off));
    if (on) {
      if (!f) {
        throw new Assert("!!CHECK VIOLATION!!");
      }
    }
  }

  public static void checkRange(char[] buf, int off, int len) {
    boolean f;
    if (on) { if (!(f = off >= 0))      throw new Assert("!!CHECK VIOLATION!!"); }
    if (on) { if (!(f = len >= 0))      throw new Assert("!!CHECK VIOLATION!!"); }
    if (on) { if (!(f = (buf != null))) throw new Assert("!!CHECK VIOLATION!!"); }
    f = (off <= buf.length);
    if (on) {
      if (!f)   throw new Assert("!!CHECK VIOLATION!!");
    }
    f = (len <= (buf.length - off));
    if (on) {
      if (!f) {
        throw new Assert("!!CHECK VIOLATION!!");
      }
    }
  }

  public static void checkRange(int[] buf, int off, int len) {
    boolean f;
    if (on) { if (!(f = off >= 0))      throw new Assert("!!CHECK VIOLATION!!"); }
    if (on) { if (!(f = len >= 0))      throw new Assert("!!CHECK VIOLATION!!"); }
    if (on) { if (!(f = (buf != null))) throw new Assert("!!CHECK VIOLATION!!"); }
    f = (off <= buf.length);
    if (on) {
      if (!f)   throw new Assert("!!CHECK VIOLATION!!");
    }
    f = (len <= (buf.length - off));
    if (on) {
      if (!f) {
        throw new Assert("!!CHECK VIOLATION!!");
      }
    }
  }
}
