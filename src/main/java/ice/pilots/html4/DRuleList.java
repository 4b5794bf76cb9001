package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * The rules of a style sheet or of an @media rule, linked through DCSSRule._next.
 */
class DRuleList implements CSSRuleList {

    /**
     * The owner, with the media rule for the rules of an @media. Rules made for the list get
     * these as their parents, and changes are told to the owner.
     */
    DStyleSheet sheet;
    DCSSRule parentRule;

    DCSSRule first;
    private int num;

    DRuleList(DStyleSheet sheet, DCSSRule parentRule) {
        this.sheet = sheet;
        this.parentRule = parentRule;
    }

    public int getLength() {
        return num;
    }

    public CSSRule item(int index) {
        if (index < 0) {
            return null;
        }
        DCSSRule r = first;
        for (; r != null && index > 0; index--) {
            r = r._next;
        }
        return r;
    }

    /**
     * Adds r at the end; no change notice is sent.
     */
    void add(DCSSRule r) {
        insert(r, num);
    }

    private void insert(DCSSRule r, int index) {
        if (index == 0) {
            r._next = first;
            first = r;
        } else {
            DCSSRule p = (DCSSRule)item(index - 1);
            r._next = p._next;
            p._next = r;
        }
        num++;
    }

    /**
     * Parses the first rule of ruleText and puts it at index, which it returns.
     */
    int insertRule(String ruleText, int index) {
        if (index < 0 || index > num) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        }
        DRuleList l = new DRuleList(sheet, parentRule);
        CSSLex lex = new CSSLex();
        lex.setLexCallback(new CSSSheetBuilder(l));
        lex.parseRule(ruleText);
        if (l.first == null) {
            throw new DOMException(DOMException.SYNTAX_ERR, ruleText);
        }
        insert(l.first, index);
        mutate();
        return index;
    }

    void deleteRule(int index) {
        if (index < 0 || index >= num) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        }
        if (index == 0) {
            first = first._next;
        } else {
            DCSSRule p = (DCSSRule)item(index - 1);
            p._next = p._next._next;
        }
        num--;
        mutate();
    }

    /**
     * The text of the rules one after another.
     */
    String getCssText() {
        StringBuffer s = new StringBuffer();
        for (DCSSRule r = first; r != null; r = r._next) {
            s.append(r.getCssText());
        }
        return s.toString();
    }

    private void mutate() {
        if (parentRule != null) {
            parentRule.mutate();
        } else if (sheet != null) {
            sheet.mutate();
        }
    }
}
