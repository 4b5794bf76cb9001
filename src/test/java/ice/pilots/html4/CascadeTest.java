/*
 * Checks the CSS cascade of the html4 pilot on documents from Pages.parse: which declaration wins
 * by specificity, order and !important, how shorthands expand, how layout inherits values into
 * CSSAttribs, and how the inline style object follows its attribute. The cascade helper asks the
 * document's style sheets for the winning declaration of each property and prints them in
 * property-index order, the order the expected strings follow.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.awt.Font;

import org.junit.Test;

/**
 * The rules of the cascade that the styled pages rest on, on pages parsed as the pilot parses
 * them.
 */
public class CascadeTest {

	/** The winning declarations of the element with the id, as "name: value; " in id order. */
	static String cascade(DDocument d, String id) {
		// One slot per property name; cascade puts the winner of each property at its index and
		// leaves the others null.
		CSSDecl[] decls = new CSSDecl[CSSLookup.propNames.length];
		StringBuffer s = new StringBuffer();
		// When cascade returns false the result is ""; otherwise slot 0 is skipped and each filled
		// slot prints as "name: value; ".
		if (d.styleSheets.cascade((DElement) d.getElementById(id), decls))
			for (int i = 1; i < decls.length; i++)
				if (decls[i] != null) s.append(new String(CSSLookup.propNames[i]) + ": " + decls[i] + "; ");
		return s.toString();
	}

	@Test
	public void specificityThenOrderThenImportantWithTheInlineStyleAboveTheSheets() throws Exception {
		DDocument d = Pages.parse("<style>@import 'x.css'; @media print { p { left: 9px } }\n"
			+ "#i { top: 1px } .c { top: 2px; left: 2px } p { top: 3px; left: 3px; right: 3px }\n"
			+ "p { right: 4px } p { color: red ! important; width: 1px !important }\n"
			+ "</style><p id=i class=c style='color: blue; width: 2px !important; height: 5px'>"
			+ "<p id=j>");
		// top: #i beats .c beats p, so 1px; left: .c's 2px beats p's; right: the later p rule's
		// 4px; color: the sheet's important red beats the plain inline blue; width: the inline 2px
		// !important beats the sheet's important 1px; height comes only from the inline style; the
		// @media print rule does not apply.
		assertEquals("color: #ff0000; height: 5px; left: 2px; right: 4px; top: 1px; width: 2px; ",
			cascade(d, "i"));
		((DStyleSheet) d.styleSheets.item(0)).setDisabled(true);
		// With the sheet disabled only the inline declarations are left.
		assertEquals("color: #0000ff; height: 5px; width: 2px; ", cascade(d, "i"));
		// j has no inline style, so the disabled sheet leaves it nothing.
		assertEquals("", cascade(d, "j"));
	}

	@Test
	public void shorthandsSetTheirPropertiesInOrderAndResetWhatTheyLeaveOut() throws Exception {
		DDocument d = Pages.parse("<style>p { margin: 1px 2px; margin-left: 5px; font-weight: bold;"
			+ " border-top: 3px solid red; border-top-color: blue }\n"
			+ "#i { font: 12px serif; border: dashed }</style><p id=i>");
		// font resets the bold from p to normal and sets line-height, style and variant; border:
		// dashed sets medium widths on every side and drops p's top color; margin 1px 2px fills
		// the four sides, then margin-left 5px overrides its side.
		assertEquals("border-bottom-style: dashed; border-bottom-width: medium; "
			+ "border-left-style: dashed; border-left-width: medium; border-right-style: dashed; "
			+ "border-right-width: medium; border-top-style: dashed; border-top-width: medium; "
			+ "font-family: serif; font-size: 12px; font-style: normal; font-variant: normal; "
			+ "font-weight: normal; line-height: normal; margin-bottom: 1px; margin-left: 5px; "
			+ "margin-right: 2px; margin-top: 1px; ", cascade(d, "i"));
	}

	@Test
	public void layoutInheritsAndKeepsTheHtmlDefaultsUnderTheCascade() throws Exception {
		DDocument d = Pages.parse("<style>div { color: #123456; margin-left: 7px; font-size: 20px }\n"
			+ "p { margin-left: inherit; font-size: 150% } em { font-style: normal }</style>"
			+ "<div><p id=p><em id=e>a</em><b id=b>b</b></p></div>");
		CSSLayout l = new CSSLayout(d);
		l.build();
		CSSAttribs p = l.findBox((DElement) d.getElementById("p")).css;
		assertEquals(0x123456, p.color);
		assertEquals(7, p.margin_left);
		// 150% of the 20px that p inherits from div gives 30.
		assertEquals(30, p.font_size);
		CSSAttribs e = l.findBox((DElement) d.getElementById("e")).css;
		CSSAttribs b = l.findBox((DElement) d.getElementById("b")).css;
		// em would be italic by default, but the sheet's normal wins, giving 0; b keeps its bold
		// default and inherits 30 from p.
		assertEquals(0, e.font_style);
		assertEquals(Font.BOLD, b.font_style);
		assertEquals(30, b.font_size);
	}

	@Test
	public void inlineStyleIsReadWithoutAChangeAndFollowsItsAttribute() throws Exception {
		DDocument d = Pages.parse("<p id=i style='color: red'>");
		DElement e = (DElement) d.getElementById("i");
		// Reading the style must leave the mutation counter unchanged.
		int m = d.mutation;
		DStyleDeclaration s = (DStyleDeclaration) e.getStyle();
		assertEquals(m, d.mutation);
		assertEquals("color: #ff0000; ", s.getCssText());
		e.setAttribute("style", "margin: 0");
		// The same declaration object shows the new attribute text, with margin 0 expanded to 0px.
		assertEquals("margin: 0px; ", s.getCssText());
		assertEquals("margin-bottom: 0px; margin-left: 0px; margin-right: 0px; margin-top: 0px; ",
			cascade(d, "i"));
	}
}
