/*
 * Represents every kind of CSS rule with one class that implements all the rule interfaces; the
 * type given at construction decides which payload fields are in use. setType clears each payload
 * field, then creates a media list for import and media rules and, for media rules, a child rule
 * list. Style and import payloads are filled in afterwards through setStyleRule and setImportRule.
 * getCssText serializes style, import and media rules, and mutate passes change notices up to the
 * owning stylesheet or parent rule.
 */
package ice.pilots.html4;

import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

public class DCSSRule
  implements
    CSSRule,
    CSSStyleRule,
    CSSCharsetRule,
    CSSImportRule,
    CSSMediaRule,
    CSSFontFaceRule,
    CSSPageRule
{

  DCSSRule _next;
  private short type;
  DStyleSheet parentStyleSheet;
  DCSSRule parentRule;
  DMediaList mediaList;
  DRuleList ruleList;
  Selector sel;
  DStyleDeclaration decl;
  String encoding;
  String href;
  DStyleSheet importedStyleSheet; 
  
  DCSSRule(short type, DStyleSheet ss, DCSSRule r) {
    // The parent stylesheet must be set before setType, because a media rule's child list is
    // created with it.
    this.parentStyleSheet = ss;
    this.parentRule = r;
    setType(type);
  }
  
  /**
   * Clearing every payload field first leaves the fields of other rule types null, so their
   * getters return null for this type.
   */
  private void setType(short type) {
    mediaList = null;
    ruleList = null;
    sel = null;
    decl = null;
    encoding = null;
    href = null;
    importedStyleSheet = null;
    this.type = type;
    switch(this.type)
    {
      case CSSRule.IMPORT_RULE:
        mediaList = new DMediaList();
        break;
      case CSSRule.MEDIA_RULE:
        mediaList = new DMediaList();
        ruleList = new DRuleList(parentStyleSheet, this);
        break;
      case CSSRule.STYLE_RULE:
        break;
      case CSSRule.FONT_FACE_RULE:
        break;
      case CSSRule.PAGE_RULE:
        break;
    }
  }
  public short getType() {
    return type;
  }  
  public String getCssText() {
    switch(type) {
      // Requires setStyleRule to have been called; with selector "p" and declaration text "color:
      // red" this yields "p {color: red} ".
      case CSSRule.STYLE_RULE:    return sel.toString() + " {" + decl.getCssText() + "} ";
      // With href "a.css" and media text "print" this yields @import "a.css" print;.
      case CSSRule.IMPORT_RULE:   return "@import \"" + href + "\" " + mediaList.getCssText() + ";";
      // Nested rules are serialized by the child list's getCssText.
      case CSSRule.MEDIA_RULE:    return "@media " + mediaList.getCssText() + " {" + ruleList.getCssText() + "} ";
      case CSSRule.PAGE_RULE:
        return null;
      case CSSRule.FONT_FACE_RULE:
        return null;
      case CSSRule.CHARSET_RULE:
        return null;
      case CSSRule.UNKNOWN_RULE:
        return null;
    }
    return null;
  }
  public void setCssText(String cssText) {
  }
  public CSSStyleSheet getParentStyleSheet() {
    return parentStyleSheet;
  }
  public CSSRule getParentRule() {
    return parentRule;
  }
  //***************************************************************
  //***************************************************************
  //**     C   S   S   S   T   Y   L   E      R   U   L   E      **
  //***************************************************************
  //***************************************************************
  public String getSelectorText() {
    // Null for non-style rules, and for a style rule before setStyleRule runs.
    return sel != null ? sel.toString() : null;
  }
  public void setSelectorText(String selectorText) {
  }
  public CSSStyleDeclaration getStyle() {
    return decl;
  }
  void setStyleRule(Selector sel, DStyleDeclaration decl) {
    this.sel = sel;
    this.decl = decl;
  }
  //***************************************************************
  //***************************************************************
  //**         C   S   S   M   E   D   I   A   R   U   L   E     **
  //***************************************************************
  //***************************************************************
  public MediaList getMedia() {
    // Non-null only for import and media rules.
    return mediaList;
  }
  public CSSRuleList getCssRules() {
    return ruleList;
  }
  public int insertRule(String ruleText, int index) {
    // Only media rules have a child list; for any other type ruleList is null and these calls
    // throw NullPointerException.
    return ruleList.insertRule(ruleText, index);
  }
  public void deleteRule(int index) {
    ruleList.deleteRule(index);
  }
  //***************************************************************
  //***************************************************************
  //**              C   S   S   I   M   P   O   R   T             **
  //***************************************************************
  //***************************************************************
  public String getHref() {
    return href;
  }
  public CSSStyleSheet getStyleSheet() {
    return importedStyleSheet;
  }
  /**
   * Fills the import payload; getHref and getStyleSheet return null until this is called.
   */
  void setImportRule(DStyleSheet styleSheet, String href) {  
    this.importedStyleSheet = styleSheet;
    this.href = href;
  }
  
  //***************************************************************
  //***************************************************************
  //**                  C   S   S   C   H   A   R   S   E   T     **
  //***************************************************************
  //***************************************************************
  public String getEncoding() {
    return encoding;
  }
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }
  public String toString() {
    return "CssStyleRule";
  }
  final void mutate() {
    // The stylesheet takes precedence over the parent rule; a rule with neither drops the notice.
    if(parentStyleSheet != null) {
      parentStyleSheet.mutate();
    } else if(parentRule != null) {
      parentRule.mutate();
    }
  }
}
