/*
 * Represents one CSS style sheet with its rule list, its media list and links to the node, parent
 * sheet or rule that owns it. Most members are plain accessors, and insertRule and deleteRule go
 * to the rule list bound to this sheet. mutate climbs the owner links and bumps the document's
 * mutation count, which stylesheet lists compare against to rebuild their cached rules.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class DStyleSheet implements StyleSheet, CSSStyleSheet {

    int defaultNamespace;

    private boolean disabled = false;

    private DNode ownerNode;

    private DStyleSheet parentStyleSheet;

    private DCSSRule ownerRule;


    private String href;

    private String title;

    DMediaList mediaList;

    private DRuleList ruleList;

    /**
     * mutate tests ownerNode, parentStyleSheet and ownerRule in that order, so the first non-null
     * one decides where a notice goes; each sheet starts with an empty media list and rule list.
     */
    protected DStyleSheet(int defaultNamespace, DNode ownerNode, DStyleSheet parentStyleSheet, DCSSRule ownerRule) {
        this.defaultNamespace = defaultNamespace;
        this.ownerNode = ownerNode;
        this.parentStyleSheet = parentStyleSheet;
        this.ownerRule = ownerRule;
        mediaList = new DMediaList();
        ruleList = new DRuleList(this, null);
    }

    public String getType() {
        return "text/css";
    }

    public boolean getDisabled() {
        return disabled;
    }

    /**
     * Sends a notice so the next cascade drops or restores this sheet's rules.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        mutate();
    }

    public Node getOwnerNode() {
        return ownerNode;
    }

    public StyleSheet getParentStyleSheet() {
        return parentStyleSheet;
    }

    public String getHref() {
        return href;
    }

    void setHref(String href) {
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public MediaList getMedia() {
        return mediaList;
    }

    public CSSRule getOwnerRule() {
        return ownerRule;
    }

    public final CSSRuleList getCssRules() {
        return ruleList;
    }

    protected DRuleList getDCssRules() {
        return ruleList;
    }

    public int insertRule(String rule, int index) {
        return ruleList.insertRule(rule, index);
    }

    public void deleteRule(int index) {
        ruleList.deleteRule(index);
    }

    /**
     * Returns the same list object as getCssRules.
     */
    public CSSRuleList getRules() {
        return ruleList;
    }

    /**
     * An owner node bumps its document's count directly, a parent sheet recurses, and an owner
     * rule passes the notice to its sheet or parent rule; a sheet with no owner sends nothing.
     */
    final void mutate() {
        if (ownerNode != null) {
            ownerNode.getOwnerDDocument().mutation++;
        } else if (parentStyleSheet != null) {
            parentStyleSheet.mutate();
        } else if (ownerRule != null) {
            DCSSRule r = ownerRule;
            if (r.parentStyleSheet != null) {
                r.parentStyleSheet.mutate();
            } else if (r.parentRule != null) {
                r.parentRule.mutate();
            }
        }
    }
}
