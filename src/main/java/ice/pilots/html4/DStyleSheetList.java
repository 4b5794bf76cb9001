package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Array-backed list whose capacity starts at 8 and doubles when full, so the ninth add grows it to
 * 16.
 */
class DStyleSheetList extends DynamicList implements StyleSheetList {
    private DStyleSheet[] ss;
    private int maxNum = 8;
    private int num;

    DStyleSheetList() {
        ss = new DStyleSheet[maxNum];
    }

    /**
     * Slots are nulled so the array no longer refers to the sheets. Capacity is kept.
     */
    void clear() {
        for (int a = 0; a < num; a++) {
            ss[a] = null;
        }
        num = 0;
    }

    void addStyleSheet(DStyleSheet st) {
        if (num == maxNum) {
            maxNum *= 2;
            DStyleSheet[] newSs = new DStyleSheet[maxNum];
            System.arraycopy(ss, 0, newSs, 0, num);
            ss = newSs;
        }
        ss[num++] = st;
    }

    /**
     * Removes the first entry identical to st and shifts the rest left. A sheet not in the list is
     * ignored.
     */
    void removeStyleSheet(DStyleSheet st) {
        int a;
        for (a = 0; a < num && ss[a] != st; a++) {

        }
        if (a < num) {
            while (a < num - 1) {
                ss[a] = ss[a + 1];
                a++;
            }
            ss[a] = null;
            num--;
        }
    }

    public int getLength() {
        return num;
    }

    public StyleSheet item(int index) {
        if (index < 0 || index >= num) {
            return null;
        }
        return ss[index];
    }

    /**
     Script-side accessor for item().
     */
    protected Object script_item(int index) {
        return item(index);
    }

    /**
     * Lookup by name is not supported and always yields null.
     */
    protected Object script_namedItem(String name) {
        return null;
    }
}
