package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Array-backed list whose capacity starts at 8 and doubles when full, so the ninth add grows it to
 * 16. It also gives the cascade of its sheets for each element.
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
        stamp = -1;
    }

    void addStyleSheet(DStyleSheet st) {
        if (num == maxNum) {
            maxNum *= 2;
            DStyleSheet[] newSs = new DStyleSheet[maxNum];
            System.arraycopy(ss, 0, newSs, 0, num);
            ss = newSs;
        }
        ss[num++] = st;
        stamp = -1;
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
            stamp = -1;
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

    //
    // The cascade
    //

    /**
     * The style rules of the sheets that show on the screen, in the order of the page, as they
     * stood when the document's mutation count was stamp.
     */
    private DCSSRule[] rules = new DCSSRule[16];
    private int ruleNum;
    private int stamp = -1;

    /**
     * The rules that match the element in hand, by specificity, and their specificities.
     */
    private int[] matched = new int[16];
    private int[] specs = new int[16];

    /**
     * The values that a shorthand gives the properties it leaves out, by property id; null
     * leaves the property to the page's defaults.
     */
    private static final CSSDecl[] initial = new CSSDecl[CSSLookup.propNames.length];

    static {
        StringBuffer s = new StringBuffer("font-style: normal; font-variant: normal;"
                + " font-weight: normal; line-height: normal; background-color: transparent;"
                + " background-image: none; list-style-type: disc;"
                + " list-style-position: outside; list-style-image: none;");
        String[] sides = {"top", "right", "bottom", "left"};
        for (int i = 0; i < 4; i++) {
            s.append(" border-" + sides[i] + "-width: medium; border-" + sides[i] + "-style: none;");
        }
        CSSInlineBuilder b = new CSSInlineBuilder();
        CSSLex lex = new CSSLex();
        lex.setLexCallback(b);
        lex.parseInlineDeclaration(s.toString());
        for (CSSDecl d = b.getDeclarations(); d != null; d = d.next) {
            initial[d.id] = d;
        }
    }

    /**
     * Puts the declaration that wins for each property of e into decls, by property id (decls
     * has CSSLookup.propNames.length places): of the sheets' declarations the one of the rule
     * with the highest specificity, the last of those; the inline style above the sheets; and
     * a declaration with !important above those without, an inline one above all. A shorthand
     * sets the properties it stands for, and those it leaves out to their initial values, so
     * only these are set. Returns false when no declaration applies to e.
     */
    boolean cascade(DElement e, CSSDecl[] decls) {
        for (int i = 0; i < decls.length; i++) {
            decls[i] = null;
        }
        if (stamp != e.doc.mutation) {
            ruleNum = 0;
            for (int i = 0; i < num; i++) {
                if (!ss[i].getDisabled() && ss[i].mediaList.appliesToScreen()) {
                    addRules(ss[i].getDCssRules());
                }
            }
            stamp = e.doc.mutation;
        }
        int n = 0;
        for (int i = 0; i < ruleNum; i++) {
            int spec = rules[i].sel.match(e);
            if (spec < 0) {
                continue;
            }
            if (n == matched.length) {
                matched = grow(matched);
                specs = grow(specs);
            }
            // Sorted by specificity; those of the same stay in the order of the page
            int j = n++;
            for (; j > 0 && specs[j - 1] > spec; j--) {
                matched[j] = matched[j - 1];
                specs[j] = specs[j - 1];
            }
            matched[j] = i;
            specs[j] = spec;
        }
        CSSDecl inline = e.getInlineDecls();
        if (n == 0 && inline == null) {
            return false;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                put(decls, rules[matched[i]].decl.firstDecl, pass == 1);
            }
            put(decls, inline, pass == 1);
        }
        return true;
    }

    private static int[] grow(int[] a) {
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Adds the style rules of the list, and those of its imported sheets and @media rules that
     * show on the screen.
     */
    private void addRules(DRuleList list) {
        for (DCSSRule r = list.first; r != null; r = r._next) {
            switch (r.getType()) {
            case CSSRule.IMPORT_RULE:
                if (r.mediaList.appliesToScreen() && !r.importedStyleSheet.getDisabled()) {
                    addRules(r.importedStyleSheet.getDCssRules());
                }
                break;
            case CSSRule.MEDIA_RULE:
                if (r.mediaList.appliesToScreen()) {
                    addRules(r.ruleList);
                }
                break;
            case CSSRule.STYLE_RULE:
                if (ruleNum == rules.length) {
                    DCSSRule[] a = new DCSSRule[ruleNum * 2];
                    System.arraycopy(rules, 0, a, 0, ruleNum);
                    rules = a;
                }
                rules[ruleNum++] = r;
            }
        }
    }

    /**
     * Sets the declarations of the chain that are important, or those that are not.
     */
    private static void put(CSSDecl[] decls, CSSDecl d, boolean important) {
        for (; d != null; d = d.next) {
            if (d.important == important) {
                set(decls, d);
            }
        }
    }

    /**
     * Sets one declaration, a shorthand as the properties it stands for.
     */
    private static void set(CSSDecl[] decls, CSSDecl d) {
        int id = d.id;
        switch (id) {
        case 59: // margin
            four(decls, d, 63, 62, 60, 61);
            return;
        case 75: // padding
            four(decls, d, 79, 78, 76, 77);
            return;
        case CSSLookup.BORDER_COLOR:
            four(decls, d, 25, 19, 9, 15);
            return;
        case CSSLookup.BORDER_STYLE:
            four(decls, d, 26, 20, 10, 16);
            return;
        case CSSLookup.BORDER_WIDTH:
            four(decls, d, 27, 21, 11, 17);
            return;
        case CSSLookup.BORDER:
            // Each side, top 24, right 18, bottom 8 and left 14, has its colour, style and
            // width in the three ids after it
            for (int side = 0; side < 4; side++) {
                int s = side == 0 ? 24 : side == 1 ? 18 : side == 2 ? 8 : 14;
                part(decls, d, CSSLookup.BORDER_COLOR, s + 1);
                part(decls, d, CSSLookup.BORDER_STYLE, s + 2);
                part(decls, d, CSSLookup.BORDER_WIDTH, s + 3);
            }
            return;
        case 8: case 14: case 18: case 24: // border-bottom, -left, -right, -top
        case CSSLookup.LIST_STYLE:
        case CSSLookup.BACKGROUND:
            // the properties of the parts have the ids after the shorthand's
            for (int i = id + 1; i <= id + (id == CSSLookup.BACKGROUND ? 5 : 3); i++) {
                part(decls, d, i, i);
            }
            return;
        case CSSLookup.FONT:
            if (d.type == CSSDecl.IDENT && !"inherit".equals(d.value)) {
                // A system font
                return;
            }
            part(decls, d, CSSLookup.FONT_FAMILY, CSSLookup.FONT_FAMILY);
            part(decls, d, CSSLookup.FONT_SIZE, CSSLookup.FONT_SIZE);
            part(decls, d, CSSLookup.FONT_STYLE, CSSLookup.FONT_STYLE);
            part(decls, d, CSSLookup.FONT_VARIANT, CSSLookup.FONT_VARIANT);
            part(decls, d, CSSLookup.FONT_WEIGHT, CSSLookup.FONT_WEIGHT);
            part(decls, d, CSSLookup.LINE_HEIGHT, CSSLookup.LINE_HEIGHT);
            return;
        }
        decls[id] = d;
    }

    /**
     * Sets the property id to the part of the shorthand d that has the id partId, or to its
     * initial value when d has no such part; "inherit" sets it to d.
     */
    private static void part(CSSDecl[] decls, CSSDecl d, int partId, int id) {
        CSSDecl p = d;
        if (d.type == CSSDecl.LIST) {
            for (p = (CSSDecl)d.value; p != null && p.id != partId; p = p.next) {
            }
        }
        decls[id] = p != null ? p : initial[id];
    }

    /**
     * Sets the properties of the top, right, bottom and left from the one to four values of d,
     * as CSS gives the missing ones: the bottom from the top, the left from the right, the
     * right from the top.
     */
    private static void four(CSSDecl[] decls, CSSDecl d, int top, int right, int bottom,
          int left) {
        if (d.type != CSSDecl.LIST) {
            decls[top] = decls[right] = decls[bottom] = decls[left] = d;
            return;
        }
        // A list has two values at least
        CSSDecl t = (CSSDecl)d.value;
        CSSDecl r = t.next;
        CSSDecl b = r.next != null ? r.next : t;
        decls[top] = t;
        decls[right] = r;
        decls[bottom] = b;
        decls[left] = b != t && b.next != null ? b.next : r;
    }
}
