package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 *	Cache of fonts for java.awt
 */
class FontCache {

    private static int baseFontSize = 10;
    static int minFontSize = 4;

    static int defaultFontFamily;
    static int fallbackFontFamily;
    /**
     * Stays at 120 until init replaces it with the toolkit's screen resolution.
     */
    static float DPI = 120;

    /**
     * Multiply factors for the font sizes
     * For 8 sizes 0-7
     */
    private static final int fontMuls[] = {
            256, 307, 369,
            442, 531, 637,
            764, 850
    };

    private static Hashtable fms = new Hashtable();

    /**
     * Pairs of (lowercase generic name, Java logical family). A pair's index j maps to slot j>>1
     * of genericToFamilyId.
     */
    private static final String[] genericToJava = {
            "monospace", "Monospaced",
            "sansserif", "SansSerif",
            "sans-serif", "SansSerif",
            "helvetica", "SansSerif",
            "arial", "SansSerif",
            "serif", "Serif"
    };
    /**
     * One slot per pair. Slots stay 0 (the first family) when the logical family is not installed.
     */
    private static final int[] genericToFamilyId = new int[6];

    private static String[] allFamilies;

    private static Hashtable familyToId = null;

    static boolean initialized = false;

    /**
     *	Initialize
     */
    static void init() {
            if (initialized) return;

            DPI = Toolkit.getDefaultToolkit().getScreenResolution();

            // On this path familyToId stays null, so getFontFamilyId always goes through generic
            // substitution.
            if (!initJava2Fonts()) {
                    // Fall back to the toolkit font list
                    allFamilies = Toolkit.getDefaultToolkit().getFontList();

                    // Setup sensible default values for the generic fonts
                    for (int i = 0; i < allFamilies.length; i++) {
                            for (int j = 0; j < genericToJava.length; j += 2) {
                                    if (genericToJava[j+1].equals(allFamilies[i])) {
                                            // If a name appears twice in the list, the last index
                                            // wins.
                                            genericToFamilyId[j>>1] = i;
                                    }   
                            }
                    }   
            }   

            // Must be set before the getFontFamilyId calls, since they call init while initialized
            // is false.
            initialized = true;
            // Resolved while fallbackFontFamily still holds 0, so an unmatched name here gets
            // family 0.
            defaultFontFamily = getFontFamilyId("SansSerif");
            fallbackFontFamily = getFontFamilyId("Serif");
    }

    /**
     *	Get all available font families through GraphicsEnvironment;
     *	returns false if that is not available
     */
    private static boolean initJava2Fonts() {
            try {
                    // Java 2 Fonts are done in reflective mode
                    Class geClass = Class.forName("java.awt.GraphicsEnvironment");
                    // Done by reflection so the class still loads where GraphicsEnvironment is
                    // absent. Any failure returns false and the toolkit list is used.
                    Method geMeth = geClass.getMethod("getLocalGraphicsEnvironment", null);
                    Object ge = geMeth.invoke(null, null);
                    Method fnMeth = geClass.getMethod("getAvailableFontFamilyNames", null);
                    allFamilies = (String[])fnMeth.invoke(ge, null);
            } catch (Exception ex) {
                    return false;
            }   

            familyToId = new Hashtable();
            for (int i = 0; i < allFamilies.length; i++) {
                    familyToId.put(allFamilies[i], new Integer(i));
            }

            // Setup sensible default values for the generic fonts
            for (int i = 0; i < genericToJava.length; i += 2) {
                    Integer fi = (Integer)familyToId.get(genericToJava[i+1]);
                    if (fi != null) genericToFamilyId[i>>1] = fi.intValue();
            }
        
            return true;
    }
        
    /**
     *	Get the screen resolution in DPI
     */
    static float getScreenResolution() {
            if (!initialized) init();
            return DPI;
    }

    /**
     *	Return the ID for a font family. Get generic
     *	font families and substitute if necessary
     */
    static int getFontFamilyId(String family_) {
            if (!initialized) init();

            if (familyToId != null) {
                    String family = family_;
                    int k = family.indexOf(',');
                    // Only the first name of a comma list is tried. A leading comma (k == 0)
                    // leaves the string whole.
                    if (k > 0) family = family.substring(0, k);

                    Integer id = (Integer)familyToId.get(family);
                    if (id != null) return id.intValue();
                    // Else try substitutes
            }
        
            // Matching is by lowercase substring, and the first matching pair wins. "sans-serif"
            // therefore maps to SansSerif before "serif" is tried. With no match the result is
            // fallbackFontFamily.
            String family = Names.toLowerCase(family_);

            int res = fallbackFontFamily;
            for (int j = 0; j < genericToJava.length; j += 2) {
                    if (family.indexOf(genericToJava[j]) >= 0) {
                            res = genericToFamilyId[j>>1];
                            break;
                    }
            }
            return res;
    }      

    /**
     *	Get the font metrics for an attribute set,
     *	cached by font family, style and size
     */
    static FontMetrics getFontMetrics(CSSAttribs a) {
            if (!initialized) init();

            // Packs family, style and size into one key. Distinct keys need style < 4 and size <
            // 65536.
            Integer hash = new Integer((a.font_family<<18)+(a.font_style<<16)+(a.font_size));
        
            FontMetrics fm = (FontMetrics)(fms.get(hash));
            if (fm != null) return fm;

            // font_family is an index into allFamilies.
            Font f = new Font(allFamilies[a.font_family], a.font_style, a.font_size);
            fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
            fms.put(hash, fm);

            return fm;
    }

    /**
     * Clear the metrics cache
     */
    static void clear() {
            fms.clear();
    }
    
    /**
     *	Set the base font size
     */
    static void setBaseFontSize(int size) {
            baseFontSize = size;
    }

    /**
     *	Set the minimum font size
     */
    static void setMinFontSize(int size) {
            minFontSize = size;
    }

    /**
     *	Get the font size assuming that the absolute size is given.
     */
    static int getFontSizeAbs(int fontSize, int zoom) {
            if (!initialized) init();

            // Sizes are clamped to 0..7.
            if (fontSize < 0) fontSize = 0;
            else if (fontSize > 7) fontSize = 7;
            // fontMuls are 8.8 fixed point, 256 = 1.0, each step about 1.2x. Base 10 at size 3
            // gives 10*442>>8 = 17.
            fontSize = baseFontSize * fontMuls[fontSize] >> 8;
            // Zoom is also 8.8 fixed point with 256 = 100%. The minimum is enforced only when
            // zooming: 17 at zoom 512 gives 34.
            if (zoom != 256) {
                    // Compute zoom -- only absolute values are zoomed
                    fontSize = fontSize * zoom >> 8;
                    if (fontSize < minFontSize) fontSize = minFontSize;
            }
            return fontSize;
    }
    
    /**
     *	Get a font size relative to parent's using the discrete steps.
     */
    static int getFontSizeRel(int fontSize, int pfontSize) {
            if (!initialized) init();

            if (fontSize == 0) return pfontSize;

            if (fontSize < 0) {
                    // a little more than 1/1.2
                    while (fontSize < 0) {
                            // Each step divides by 1.2: 12 at -1 becomes 3072/307 = 10.
                            pfontSize = 256 * pfontSize / 307;
                            fontSize++;
                    }
            } else
            if (fontSize > 0) {
                    // 1.2
                    while (fontSize > 0) {
                            // Each step multiplies by 1.2: 12 at +1 becomes 3684>>8 = 14.
                            pfontSize = 307 * pfontSize >> 8;
                            fontSize--;
                    }
            }
            if (pfontSize < minFontSize) pfontSize = minFontSize;
            return pfontSize;
    }
}
