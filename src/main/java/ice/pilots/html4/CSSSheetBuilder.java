package ice.pilots.html4;

import org.w3c.dom.css.CSSRule;

/**
 * The CSSLex callback for style sheets: makes a DCSSRule of each rule that the lexer reports and
 * adds it to the rule list it was made for, a sheet's or an @media rule's. An @import gets an
 * empty sheet with its href, to be loaded by the one who loads sheets. A rule set whose selector
 * does not parse is left out.
 */
class CSSSheetBuilder extends CSSInlineBuilder {

    private DRuleList list;

    /**
     * The list around the open @media.
     */
    private DRuleList outer;

    private Selector sel;

    CSSSheetBuilder(DRuleList list) {
        this.list = list;
    }

    void importRule(String href, String media) {
        DCSSRule r = new DCSSRule(CSSRule.IMPORT_RULE, list.sheet, list.parentRule);
        r.mediaList.setMediaText(media);
        DStyleSheet s = new DStyleSheet(list.sheet.defaultNamespace, null, list.sheet, r);
        s.setHref(href);
        r.setImportRule(s, href);
        list.add(r);
    }

    void startMedia(String media) {
        DCSSRule r = new DCSSRule(CSSRule.MEDIA_RULE, list.sheet, list.parentRule);
        r.mediaList.setMediaText(media);
        list.add(r);
        outer = list;
        list = r.ruleList;
    }

    void endMedia() {
        list = outer;
    }

    void startStyleRule(String selector) {
        sel = Selector.parse(selector, list.sheet.defaultNamespace);
        first = null;
        last = null;
    }

    void endStyleRule() {
        if (sel == null) {
            return;
        }
        DCSSRule r = new DCSSRule(CSSRule.STYLE_RULE, list.sheet, list.parentRule);
        DStyleDeclaration d = new DStyleDeclaration(r, null);
        d.setFirstDecl(first);
        r.setStyleRule(sel, d);
        list.add(r);
    }
}
