package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.browser.BrowserFrame;
import ice.browser.BrowserFrameTest;
import ice.browser.PrintPreview;
import ice.browser.SourceFrame;
import ice.browser.StyledPageTest;
import ice.browser.Tooltip;

import java.awt.Component;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Each job of the HTML pilot, run from the program's start on pages written inline.
 */
public class ThePilotTest extends Pages {

	static String words(int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) sb.append(" word" + i);
		return sb.toString();
	}

	@Test
	public void pageShowsLaidOutWithLongLinesWrappedUnderItsTitle() throws Exception {
		BrowserFrame f = start(page("a.html", "<html><head><title>Laid out</title></head><body>"
			+ "<h1 id=h>Head</h1><p id=p>The <b id=b>bold</b> and <i id=i>italic</i>, &lt;&eacute;&gt;"
			+ words(100) + "<ul><li id=li>one<ul><li id=in>inner</ul></ul>"
			+ "<pre id=pre>a  b\n  c</pre><hr id=hr><p id=end>end", "ISO-8859-1"));
		DDocument doc = shown(f, "Laid out");
		assertEquals("Laid out", f.getTitle());
		CSSLayout l = pilot(f).view.layout;
		BlockBox p = (BlockBox) l.findBox(byId(doc, "p"));
		Vector lines = new Vector();
		for (int i = 0; i < p.children.size(); i++) {
			CSSBox word = (CSSBox) p.children.elementAt(i);
			assertTrue(word.ox + word.width <= p.width);
			if (!lines.contains(new Integer(word.oy))) lines.addElement(new Integer(word.oy));
		}
		assertTrue(lines.toString(), lines.size() >= 4);
		assertEquals("The bold and italic, <\u00e9>" + words(100), p.getDomNode().getInnerText());
		assertEquals(Font.BOLD, l.findBox(byId(doc, "b")).css.font_style);
		assertEquals(Font.ITALIC, l.findBox(byId(doc, "i")).css.font_style);
		Rectangle h = box(f, byId(doc, "h")), pre = box(f, byId(doc, "pre")),
			li = box(f, byId(doc, "li")), in = box(f, byId(doc, "in")),
			hr = box(f, byId(doc, "hr")), end = box(f, byId(doc, "end"));
		assertTrue(h.y + h.height <= box(f, p.getDomNode()).y && box(f, p.getDomNode()).y + p.height <= li.y);
		assertTrue(in.x > li.x && in.y > li.y && li.y + li.height <= pre.y);
		assertTrue(pre.height >= 2 * end.height && pre.y + pre.height <= hr.y && hr.y + hr.height <= end.y);
		assertEquals(p.width, hr.width);
		assertTrue(0xffffff != (StyledPageTest.shot(page(f)).getRGB(hr.x + hr.width / 2, hr.y + hr.height / 2) & 0xffffff));
	}

	/** The text nodes below the node, in order. */
	static void texts(DNode n, Vector into) {
		for (DNode c = n.first; c != null; c = c.next)
			if (c.tagId == 92) into.addElement(c);
			else texts(c, into);
	}

	@Test
	public void brokenPageShowsAllItsTextRepaired() throws Exception {
		page("b.html", "<title>Broken</title>first<title>Second</title><p>one<p>two<ul><li>a<li>b</ul>"
			+ "<table>stray<tr><td>cell</table>end", "ISO-8859-1");
		BrowserFrame f = start(served("b.html"));
		DDocument doc = shown(f, "Broken");
		Vector texts = new Vector();
		texts(doc.getDBody(), texts);
		String shown = "";
		int y = -1;
		for (int i = 0; i < texts.size(); i++) {
			DNode text = (DNode) texts.elementAt(i);
			assertSame(text, pilot(f).view.layout.findBox(text).getDomNode());
			assertTrue(box(f, text).y > y);
			y = box(f, text).y;
			shown += outline(text);
		}
		assertEquals("firstonetwoabstraycellend", shown.replace(" ", ""));
	}

	@Test
	public void utf8AndWindows1251PagesNamedByMetaShowTheirLetters() throws Exception {
		page("u.html", "<meta http-equiv=Content-Type content='text/html; charset=utf-8'>"
			+ "<title>\u00dcber \u043c\u0438\u0440</title><p id=p>\u00e4\u00df \u041f\u0440\u0438\u0432\u0435\u0442 \u20ac", "UTF-8");
		page("w.html", "<meta charset=windows-1251><title>\u041c\u0438\u0440</title>"
			+ "<p id=p>\u041f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440", "windows-1251");
		BrowserFrame f = start(served("u.html"));
		DDocument doc = shown(f, "\u00dcber \u043c\u0438\u0440");
		assertEquals("\u00e4\u00df \u041f\u0440\u0438\u0432\u0435\u0442 \u20ac", byId(doc, "p").getInnerText());
		BrowserFrameTest.type(f, served("w.html"));
		doc = shown(f, "\u041c\u0438\u0440");
		assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440", byId(doc, "p").getInnerText());
	}

	/** Waits up to 10 s until the node's box is at the top of the window. */
	static void waitForScroll(BrowserFrame f, DNode n) throws Exception {
		for (int i = 0; i < 200 && scrolled(f).y != box(f, n).y; i++)
			Thread.sleep(50);
		assertEquals(box(f, n).y, scrolled(f).y);
	}

	static String paragraphs(int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) sb.append("<p>" + i + words(60));
		return sb.toString();
	}

	@Test
	public void linkLoadsTheNextPageBackReturnsAndALinkToANameScrollsToIt() throws Exception {
		page("a.html", "<title>A</title><p><a id=down href=#n>down</a> <a id=next href=b.html>next</a>"
			+ paragraphs(15) + "<p id=i>there" + paragraphs(15) + "<p><a name=n>here</a>" + paragraphs(15), "ISO-8859-1");
		page("b.html", "<title>B</title>b", "ISO-8859-1");
		BrowserFrame f = start(served("a.html#i"));
		DDocument doc = shown(f, "A");
		waitForScroll(f, byId(doc, "i"));
		click(f, byId(doc, "down"));
		waitForScroll(f, (DNode) doc.getAnchors().namedItem("n"));
		click(f, byId(doc, "next"));
		shown(f, "B");
		BrowserFrameTest.click(BrowserFrameTest.button(f, "Back"));
		waitForScroll(f, (DNode) shown(f, "A").getAnchors().namedItem("n"));
		assertEquals(served("a.html#n"), ((TextField) find(f, TextField.class)).getText());
	}

	@Test
	public void mouseRestingOnAnElementWithATitleShowsTheTooltip() throws Exception {
		BrowserFrame f = start(page("t.html", "<title>Tip</title><p>plain<p title='The tip'><b id=b>here</b>", "ISO-8859-1"));
		DDocument doc = shown(f, "Tip");
		// the window listens for the mouse on the page once its load has ended
		for (int i = 0; i < 200 && BrowserFrameTest.alive("Content Loader"); i++) Thread.sleep(50);
		mouse(f, byId(doc, "b"), new int[] { MouseEvent.MOUSE_MOVED });
		Window tip = BrowserFrameTest.waitForWindow(Tooltip.class);
		Rectangle b = box(f, byId(doc, "b"));
		java.awt.Point at = page(f).getLocationOnScreen();
		java.awt.Point near = new java.awt.Point(at.x + b.x + b.width / 2 + 5, at.y + b.y + b.height / 2 + 5);
		for (int i = 0; i < 100 && !near.equals(tip.getLocation()); i++) Thread.sleep(50);
		assertEquals(near, tip.getLocation());
		assertEquals(tip.getFontMetrics(new Font("SansSerif", Font.PLAIN, 12)).stringWidth("The tip") + 10, tip.getWidth());
	}

	static MenuItem menuItem(BrowserFrame f, String label) {
		for (int i = 0; i < f.getMenuBar().getMenu(0).getItemCount(); i++)
			if (f.getMenuBar().getMenu(0).getItem(i).getLabel().equals(label))
				return f.getMenuBar().getMenu(0).getItem(i);
		return null;
	}

	@Test
	public void viewSourceShowsThePagesHtml() throws Exception {
		String html = "<title>Source</title><p>Some <b>bold</b> &amp; more\n";
		BrowserFrame f = start(page("s.html", html, "ISO-8859-1"));
		shown(f, "Source");
		BrowserFrameTest.click(menuItem(f, "View source"));
		SourceFrame source = (SourceFrame) BrowserFrameTest.waitForWindow(SourceFrame.class);
		BrowserFrameTest.waitForText(source.getComponent(0), html);
	}

	@Test
	public void printPreviewShowsThePageInPages() throws Exception {
		BrowserFrame f = start(page("p.html", "<title>Long</title>" + paragraphs(20), "ISO-8859-1"));
		shown(f, "Long");
		BrowserFrameTest.click(menuItem(f, "Print preview"));
		PrintPreview preview = (PrintPreview) BrowserFrameTest.waitForWindow(PrintPreview.class);
		Component sheet = preview.getComponent(1);	// after the buttons
		Vector pages = new Vector();
		int[] last = null;
		for (int[] now = BrowserFrameTest.snapshot(sheet); pages.size() < 20 && !Arrays.equals(now, last); now = BrowserFrameTest.snapshot(sheet)) {
			pages.addElement(last = now);
			BrowserFrameTest.click(BrowserFrameTest.button(preview, "next page"));
		}
		assertTrue(pages.size() + " pages", pages.size() >= 3 && pages.size() < 20);
		BrowserFrameTest.click(BrowserFrameTest.button(preview, "done"));
	}

	@Test
	public void linksRenderIntoTheirTargets() throws Exception {
		page("b.html", "<title>B</title>b", "ISO-8859-1");
		page("c.html", "<title>C</title>c", "ISO-8859-1");
		BrowserFrame f = start(page("t.html", "<title>T</title><p><a id=blank href=b.html target=_blank>1</a>"
			+ "<p><a id=named href=c.html target=other>2</a><p><a id=again href=b.html target=other>3</a>"
			+ "<p><a href=c.html target=_top><b id=top>4</b></a>", "ISO-8859-1"));
		DDocument doc = shown(f, "T");
		click(f, byId(doc, "blank"));
		shown(window("B"), "B");
		click(f, byId(doc, "named"));
		BrowserFrame other = window("C");
		click(f, byId(doc, "again"));
		shown(other, "B");
		assertEquals(3, BrowserFrameTest.windows().size());
		click(f, byId(doc, "top"));
		shown(f, "C");
		assertEquals(3, BrowserFrameTest.windows().size());
	}

	@Test
	public void zoomAndFontLayTheTextOutAgain() throws Exception {
		BrowserFrame f = start(page("z.html", "<title>Zoom</title><p id=p>words", "ISO-8859-1"));
		DNode text = byId(shown(f, "Zoom"), "p").first;
		Rectangle was = box(f, text);
		pilot(f).setZoom(512);
		for (int i = 0; i < 200 && box(f, text).width == was.width; i++) Thread.sleep(50);
		assertEquals(2 * was.width, box(f, text).width, 4);
		int family = FontCache.defaultFontFamily;
		try {
			pilot(f).setZoom(256);
			pilot(f).setFont(new Font("Monospaced", Font.PLAIN, 34));
			for (int i = 0; i < 200 && box(f, text).height < was.height * 3 / 2; i++) Thread.sleep(50);
			assertTrue(box(f, text).height >= was.height * 3 / 2);
			assertEquals(FontCache.getFontFamilyId("Monospaced"), pilot(f).view.layout.findBox(text).css.font_family);
		} finally {
			FontCache.defaultFontFamily = family;
			FontCache.setBaseFontSize(10);
		}
	}
}
