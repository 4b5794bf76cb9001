package ice.debug;

/**
 * Marks builds with license checks turned off. This class must never be
 * loaded while <code>on</code> is true.
 */

public class WithLicense {
  public static boolean on;


  static {
    if (on) {
      System.err.println("Invalid usage of use.debug.WithLicense");
      System.err.println("This class should never be loaded when WithLicense.on is true!");
      System.err.println("Please check all WithLicense usages.");
      throw new RuntimeException();
    }
  }


  /**
   * Only prints to standard error. It does not read on and changes no state.
   */
  public static void warn() {
    System.err.println("WARNING: All license checks are off!!!");
  }

}
