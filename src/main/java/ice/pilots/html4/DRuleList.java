package ice.pilots.html4;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * The rules of a style sheet or of a media rule.
 */
class DRuleList implements CSSRuleList {

	DRuleList() {
	}

	int insertRule(String ruleText, int index) {
		return index;
	}

	void deleteRule(int index) {
	}

	String getCssText() {
		return "";
	}

	public int getLength() {
		return 0;
	}

	public CSSRule item(int index) {
		return null;
	}
}
