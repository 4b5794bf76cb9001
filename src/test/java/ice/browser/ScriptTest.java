/*
 * Runs page scripts in the browser, on pages in a temporary folder or from a local HTTP server,
 * and checks what they did through the status line, the window title and the page's DOM. page
 * wraps a body in a document titled with the page's own name, so waitForTitle with that name shows
 * the page has loaded. clickAt sends a click to the view, and document returns the viewport's DOM.
 * Most scripts typed as javascript: URLs end in void(...), so the URL yields no value.
 */
package ice.browser;

import static org.junit.Assert.*;
import static ice.browser.BrowserFrameTest.*;

import ice.net.TestServers;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.ElementCSSInlineStyle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Page JavaScript, each job run from the program's start with pages in a temporary folder;
 * the scripts show their results in the status line.
 */
public class ScriptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		new BrowserFrameTest().closeWindows();
	}

	File page(String name, String body) throws IOException {
		// The title equals the name, which is the text later passed to waitForTitle.
		return file(tmp.getRoot(), name, "<html><head><title>" + name + "</title></head><body>" + body + "</body></html>");
	}

	/** Clicks the page at a point, as the mouse does. */
	static void clickAt(BrowserFrame f, int x, int y) throws Exception {
		// Sends only a MOUSE_CLICKED event at the point of the page view.
		mouse(view(f.viewport), x, y, new int[] { MouseEvent.MOUSE_CLICKED });
	}

	static Document document(BrowserFrame f) {
		return (Document) f.viewport.getDocumentObject();
	}

	@Test
	public void scriptsRunInOrderAndWriteWhereTheyStand() throws Exception {
		HttpServer server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				TestServers.reply(ex, 200, ex.getRequestURI().getPath().equals("/a.js") ? "order += ' src';"
					: "<html><head><title>p</title><script>var order = 'inline'</script>"
					+ "<script src=a.js></script></head><body><p>before</p>"
					+ "<script>document.write('<p>written ' + order + '</p>')</script><p>after</p>"
					+ "<script>a syntax error(</script>"
					+ "<script>status = order + ' ' + location.host + ' ' + location.hostname</script>");
			}
		});
		try {
			int port = server.getAddress().getPort();
			BrowserFrame f = start(new String[] { "http://127.0.0.1:" + port + "/p.html" });
			waitForText(f.status, "inline src 127.0.0.1:" + port + " 127.0.0.1");
			NodeList p = document(f).getElementsByTagName("p");
			// The written paragraph stands between before and after, which makes three paragraphs
			// in document order.
			assertEquals(3, p.getLength());
			assertEquals("written inline src", p.item(1).getTextContent());
			assertEquals("after", p.item(2).getTextContent());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void onclickAlertsAndConfirmAndPromptAnswer() throws Exception {
		File a = page("a", "<button type=button onclick=\"alert('hi ' + event.type); status = "
			+ "confirm('a?') + ',' + confirm('b?') + ',' + prompt('name?', 'x') + ',' + prompt('again?')\">"
			+ "Go</button>");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForTitle(f, "a");
		// box is created before the click, and after join its shown text must be the alert's
		// message: "hi" plus event.type, "click".
		Answer box = new Answer("Ok", null);
		clickAt(f, 12, 16);
		box.join();
		assertEquals("[hi click]", box.shown);
		// Each pair is a button and a typed text for the next box, in script order. Ok on a
		// confirm gives true and Cancel gives false; Ok on the prompt with Ann gives Ann, and
		// Cancel gives null even with Bob typed.
		String[][] answers = { { "Ok", null }, { "Cancel", null }, { "Ok", "Ann" }, { "Cancel", "Bob" } };
		for (int i = 0; i < answers.length; i++)
			new Answer(answers[i][0], answers[i][1]).join();
		waitForText(f.status, "true,false,Ann,null");
	}

	@Test
	public void onsubmitReturningFalseKeepsTheFormFromBeingSentAndScriptsSetItsElements() throws Exception {
		page("sent", "");
		// elements[0] is the button, so e[1] is the text input q. The handler renames it to r with
		// value b and checks c, then returns n > 1, which is false on the first try.
		File a = page("a", "<form action=sent onsubmit=\"var e = elements; status = 'tried ' + ++n + ' '"
			+ " + e[1].name + '=' + e[1].value + ' ' + e[2].checked; e[1].name = 'r'; e[1].value = 'b';"
			+ " e[2].checked = true; return n > 1\"><button>Send</button><p><input name=q value=a>"
			+ "<input type=checkbox name=c></form><script>var n = 0</script>");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForTitle(f, "a");
		clickAt(f, 12, 32);
		waitForText(f.status, "tried 1 q=a false");
		// A short wait shows the form was not sent: the title is still a.
		Thread.sleep(300);
		assertEquals("a", f.getTitle());
		clickAt(f, 12, 32);
		// The second try has n of 2, so the form is sent with the changed elements, giving
		// r=b&c=on in the URL.
		waitForTitle(f, "sent");
		assertTrue(f.location.getText(), f.location.getText().endsWith("/sent?r=b&c=on"));
	}

	@Test
	public void scriptChangesShowInThePage() throws Exception {
		File a = page("a", "<style>#t { color: #0000ff }</style><p id=t>old</p><p id=c>centred</p>"
			+ "<p id=s>styled <span id=h style='color: #00ff00'>hidden</span></p>");
		BrowserFrame f = start(new String[] { a.getPath() });
		// Waiting for the green span shows the page has been painted before the script runs.
		StyledPageTest.waitFor(f, 0x00ff00);
		Dimension before = view(f.viewport).getPreferredSize();
		// The script changes text, an attribute and inline styles, appends a paragraph and edits
		// the sheet's rule, then reports the sheet count and the rule's colour, which stays
		// unchanged.
		type(f, "javascript:var d = document; d.getElementById('t').innerText = 'new';"
			+ "d.getElementById('c').setAttribute('align', 'center');"
			+ "d.getElementById('s').style.color = 'red'; d.getElementById('h').style.display = 'none';"
			+ "var e = d.createElement('p'); e.innerText = 'appended'; d.body.appendChild(e);"
			+ "var r = d.styleSheets[0].cssRules.item(0); r.style.backgroundColor = '#ffff00';"
			+ "void(status = 'changed ' + d.styleSheets.length + ' ' + r.style.color)");
		waitForText(f.status, "changed 1 #0000ff");
		StyledPageTest.waitFor(f, 0xffff00);
		Document d = document(f);
		assertEquals("new", d.getElementById("t").getTextContent());
		assertEquals("center", d.getElementById("c").getAttribute("align"));
		// The color 'red' set from script reads back from the inline style as #ff0000.
		assertEquals("#ff0000", ((ElementCSSInlineStyle) d.getElementById("s")).getStyle()
			.getPropertyValue("color"));
		// The appended paragraph is the fourth p, after t, c and s.
		assertEquals("appended", d.getElementsByTagName("p").item(3).getTextContent());
		BufferedImage img = StyledPageTest.waitFor(f, 0xff0000);
		// display none on the span removes all its green from the painted page.
		assertNull(StyledPageTest.find(img, 0x00ff00));
		// The extra paragraph makes the view taller.
		assertTrue(view(f.viewport).getPreferredSize().height > before.height);
	}

	@Test
	public void setTimeoutRunsOnceAndAnIntervalStopsItself() throws Exception {
		// Two timeouts add to t, one of them with no delay. The interval clears itself when n
		// reaches 3, so n is still 3 when the 500 ms status runs. Extra setTimeout arguments reach
		// the function as a and b, giving s of "xy".
		File a = page("a", "<script>var t = 0, n = 0, s; setTimeout('t++', 10);"
			+ "var iv = setInterval(function() { if (++n == 3) clearInterval(iv) }, 20);"
			+ "setTimeout(function(a, b) { s = a + b }, 10, 'x', 'y');"
			+ "setTimeout(\"status = t + ' ' + n + ' ' + s\", 500); setTimeout('t++')</script>");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForText(f.status, "2 3 xy");
	}

	@Test
	public void bodyOnloadAndOnunloadRunLocationLoadsAndHistoryGoesBack() throws Exception {
		// onload shows the title in the status, and onunload names the window when the page is
		// left.
		File a = page("a", "<body onload=\"status = 'loaded ' + document.title\""
			+ " onunload=\"window.name = 'left'\">");
		File b = page("b", "");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForText(f.status, "loaded a");
		type(f, "javascript:void(location.href = 'b')");
		waitForTitle(f, "b");
		assertEquals(b.toURI().toString(), f.location.getText());
		// The name set by a's onunload stays on the viewport after b has loaded.
		assertEquals("left", f.viewport.getName());
		type(f, "javascript:history.back()");
		waitForTitle(f, "a");
	}

	@Test
	public void javascriptLinkRuns() throws Exception {
		File a = page("a", "<a href=\"javascript:void(alert(1))\">run</a>");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForTitle(f, "a");
		Answer box = new Answer("Ok", null);
		clickAt(f, 12, 16);
		box.join();
		assertEquals("[1]", box.shown);
		// The javascript: link ran its alert without replacing the page.
		assertEquals("a", f.getTitle());
	}

	@Test
	public void windowOpenInAHandlerOfALinkOpensInTheLinksTarget() throws Exception {
		// window.open without a name, called in the link's handler, goes to the link's target t;
		// return false keeps the link itself from loading.
		File a = page("a", "<a href=b target=t onclick=\"window.open('b'); return false\">open</a>");
		page("b", "");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForTitle(f, "a");
		clickAt(f, 12, 16);
		// Viewport t lives in another top-level BrowserFrame, reached through
		// getTopLevelContainer, while the first window keeps page a.
		waitForTitle((BrowserFrame) f.storm.findViewportByName("t").getTopLevelContainer(), "b");
		assertEquals("a", f.getTitle());
	}

	@Test
	public void windowOpenMakesASizedWindowThatItsScriptCloses() throws Exception {
		File a = page("a", "");
		page("b", "<script>setTimeout('window.close()', 1500)</script>");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForTitle(f, "a");
		// The features make the content area 300 by 200, and page b closes its own window after
		// 1500 ms.
		type(f, "javascript:void(window.open('b', 'w', 'width=300,height=200'))");
		BrowserFrame w = (BrowserFrame) f.storm.findViewportByName("w").getTopLevelContainer();
		waitForTitle(w, "b");
		assertEquals(new Dimension(300, 200), w.content.getSize());
		// 100 rounds of 50 ms allow up to 5 s for the close.
		for (int i = 0; i < 100 && w.isDisplayable(); i++)
			Thread.sleep(50);
		assertFalse(w.isDisplayable());
		// Closing the window also removes its viewport from the storm.
		assertNull(f.storm.findViewportByName("w"));
	}

	@Test
	public void navigatorAndScreenAnswer() throws Exception {
		BrowserFrame f = start(new String[] { page("a", "").getPath() });
		waitForTitle(f, "a");
		type(f, "javascript:void(status = navigator.userAgent + ' ' + screen.width)");
		// The status must contain the "Mozilla/" text as waitForText checks it, and must end with
		// the screen width from the AWT Toolkit.
		waitForText(f.status, "Mozilla/");
		assertTrue(f.status.getText().endsWith(" " + Toolkit.getDefaultToolkit().getScreenSize().width));
	}

	@Test
	public void showModalDialogReturnsTheValueLeftWhenItCloses() throws Exception {
		BrowserFrame f = start(new String[] { page("a", "").getPath() });
		// The dialog page turns its argument "arg" into "arg!" as returnValue and closes itself
		// after 300 ms, and showModalDialog then returns that value.
		page("d", "<script>returnValue = dialogArguments + '!'; setTimeout('close()', 300)</script>");
		waitForTitle(f, "a");
		type(f, "javascript:void(status = 'got ' + showModalDialog('d', 'arg'))");
		waitForText(f.status, "got arg!");
	}

	@Test
	public void aScriptInOneFrameReachesAnotherThroughParentFrames() throws Exception {
		// file is used rather than page, since the frameset must not be wrapped in a body.
		file(tmp.getRoot(), "f", "<html><title>f</title><frameset cols=\"50%,*\"><frame name=menu src=menu>"
			+ "<frame name=main src=main></frameset></html>");
		// parent.frames.length is 2 and frames[0].name is menu, so main's f receives "2 menu" and
		// returns menu's title, "menu".
		page("menu", "<a href=\"javascript:void(status = parent.frames.main.f(parent.frames.length"
			+ " + ' ' + parent.frames[0].name))\">the link</a>");
		page("main", "<p id=t>main</p><script>function f(s) {"
			+ " document.getElementById('t').innerText = s; return top.frames.menu.document.title }</script>");
		BrowserFrame f = start(new String[] { new File(tmp.getRoot(), "f").getPath() });
		// The frame pages are named without .html, so those bare names are what FramesTest.waitFor
		// compares.
		FramesTest.waitFor(f, "menu", "menu");
		Document main = (Document) FramesTest.waitFor(f, "main", "main").getDocumentObject();
		// clickLink clicks at the top left of the menu frame, where the link stands.
		FramesTest.clickLink(f);
		waitForText(f.status, "menu");
		assertEquals("2 menu", main.getElementById("t").getTextContent());
	}

	@Test
	public void listItemsAreTakenByIndexOnlyForPlainDecimals() throws Exception {
		// The images are named "01" and "x". Only a plain decimal string such as '1' indexes like
		// the number 1; '01' is taken as a name, while '1.0', ' 1' and '-1' find nothing, which
		// join shows as empty.
		BrowserFrame f = start(new String[] { page("a", "<img name=01 alt=a><img name=x alt=b>").getPath() });
		waitForTitle(f, "a");
		type(f, "javascript:var i = document.images; void(status = [i.item('1').name, i.item(1).name,"
			+ " i.item('01').name, i.item('1.0'), i.item(' 1'), i.item('-1'), i.item('x').name].join())");
		waitForText(f.status, "x,x,01,,,,x");
	}

	@Test
	public void openWithBlankGivesANewWindowEachTimeAndAnEmptyURLAnEmptyWindow() throws Exception {
		BrowserFrame f = start(new String[] { page("a", "").getPath() });
		page("b", "");
		waitForTitle(f, "a");
		// Each _blank call makes its own window, and the empty URL named e makes a third new one,
		// four windows in all with the first.
		type(f, "javascript:void(open('b', '_blank'), open('b', '_blank'), open('', 'e'))");
		for (int i = 0; i < 200 && windows().size() < 4; i++)
			Thread.sleep(50);
		Vector w = windows();
		assertEquals(4, w.size());
		// Windows 1 and 2 are the two _blank ones, and each shows b.
		for (int i = 1; i < 3; i++)
			waitForTitle((BrowserFrame) w.elementAt(i), "b");
		// The window opened with an empty URL has no location.
		assertNull(f.storm.findViewportByName("e").getLocationURL());
	}
}
