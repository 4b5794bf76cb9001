package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.browser.BrowserFrame;
import ice.browser.BrowserFrameTest;
import ice.net.TestServers;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The jobs of forms, each run from the program's start, BrowserFrame.main, on a page that a
 * server on 127.0.0.1 serves in ISO-8859-1. The server records what the forms send and answers
 * with a page titled "Got". The user's clicks and keys are posted as AWT events.
 */
public class FormsTest extends Pages {

	Hashtable pages = new Hashtable();
	/** Each request of a form: the method and the URI, the content type, the body */
	Vector got = new Vector();

	/** Starts the program on the page served at /page; waits until it shows. */
	BrowserFrame open(String page) throws Exception {
		server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String body = (String) pages.get(ex.getRequestURI().getPath());
				if (body == null) {
					got.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n"
						+ ex.getRequestHeaders().getFirst("Content-Type") + "\n"
						+ new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
					body = "<title>Got</title>Got";
				}
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=iso-8859-1");
				TestServers.reply(ex, 200, body);	// in ISO-8859-1
			}
		});
		pages.put("/page", "<title>Page</title>" + page);
		BrowserFrame f = start(TestServers.base(server) + "/page");
		shown(f);
		return f;
	}

	/** Waits until the window shows the page laid out with its controls, and gives its document. */
	static DDocument shown(final BrowserFrame f) throws Exception {
		final DDocument[] shown = new DDocument[1];
		for (int i = 0; i < 400 && shown[0] == null; i++) {
			Thread.sleep(50);
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					if (f.getTitle().equals("Page") && f.isFocused()) shown[0] = doc(f);
				}
			});
		}
		assertNotNull("not shown, the title is " + f.getTitle(), shown[0]);
		return shown[0];
	}

	static DDocument doc(BrowserFrame f) {
		ObjectPainter p = (ObjectPainter) find(f, ObjectPainter.class);
		ObjectBox b = p != null ? p.getBox() : null;
		DNode e = b != null ? b.getDomNode() : null;
		return e != null ? e.doc : null;
	}

	/** Waits until the server got the n-th request; gives it. */
	String got(int n) throws Exception {
		for (int i = 0; i < 400 && got.size() < n; i++) Thread.sleep(50);
		assertEquals(n, got.size());
		return (String) got.elementAt(n - 1);
	}

	/** The component that the user clicks for the element of that name: its control, or the page */
	static Component control(BrowserFrame f, String name) {
		Component c = find(f, ObjectPainter.class, name);
		if (c instanceof JScrollPane) return ((JScrollPane) c).getViewport().getView();
		return c != null ? c : page(f);
	}

	/** Posts the event as the user's action would, and waits until it and what it posted are handled. */
	static void post(AWTEvent event) throws Exception {
		BrowserFrameTest.post(event);
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	}

	/** Where the box of the element of that name or id lies in the page */
	static Rectangle box(BrowserFrame f, String name) throws Exception {
		DDocument doc = doc(f);
		return box(f, doc.getElementById(name) != null ? (DNode) doc.getElementById(name)
			: (DNode) doc.getElementsByName(name).item(0));
	}

	/**
	 * Clicks the element of that name: on its control at the right end of the row (of a list
	 * or a text area), else on the middle of the box that the page draws; null: the page's
	 * corner.
	 */
	static void click(BrowserFrame f, String name, int row, int modifiers) throws Exception {
		Component c = name != null ? control(f, name) : page(f);
		Rectangle r = c.getBounds();
		r.setLocation(0, 0);
		if (c instanceof JList) r = ((JList) c).getCellBounds(row, row);
		if (c instanceof TheView.Page && name != null) r = box(f, name);
		int x = c instanceof TheView.Page && name != null ? r.x + r.width / 2 : r.x + r.width - 2;
		int y = name != null ? r.y + r.height / 2 : r.height - 2;
		post(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		post(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		post(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void click(BrowserFrame f, String name) throws Exception {
		click(f, name, 0, 0);
	}

	/** Types the text into the control that has the keyboard focus. */
	static void type(BrowserFrame f, String text) throws Exception {
		for (int i = 0; i < text.length(); i++)
			post(new KeyEvent(f, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, text.charAt(i)));
	}

	/** Presses and releases the key with the modifiers held. */
	static void key(BrowserFrame f, int code, char c, int modifiers) throws Exception {
		post(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, c));
		post(new KeyEvent(f, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, c));
	}

	/**
	 * Waits until the page's focus and the keyboard's are where expected: "name/name" on a
	 * control, "name/page" on a link, "null/page" on none.
	 */
	static void assertFocus(BrowserFrame f, String expected) throws Exception {
		String now = null;
		for (int i = 0; i < 100 && !expected.equals(now); i++) {
			EventQueue.invokeAndWait(new Runnable() { public void run() {} });
			DElement e = (DElement) doc(f).pilot.view.layout.focusManager.getFocusedElement();
			Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			while (c != null && !(c instanceof ObjectPainter || c instanceof TheView.Page)) c = c.getParent();
			now = (e != null ? e.getName() : null) + "/"
				+ (c instanceof TheView.Page ? "page" : c instanceof ObjectPainter ? ((DElement) ((ObjectPainter) c).getBox().getDomNode()).getName() : c);
			Thread.sleep(20);
		}
		assertEquals(expected, now);
	}

	@Test
	public void formFilledInAndSentByItsSubmitButtonSendsTheQueryStringAndShowsTheAnswer() throws Exception {
		BrowserFrame f = open("<form action=/get>"
			+ "<input name=t value=a> <input type=password name=p>"
			+ "<input type=radio name=r value=1 checked> <input type=radio name=r id=r2 value=2>"
			+ "<select name=s><option>x<option>y</select>"
			+ "<select name=m multiple size=3><option>u<option selected>v<option>w</select>"
			+ "<select name=one size=3><option>i<option>j<option>k</select>"
			+ "<input type=checkbox name=c value=yes> <input type=hidden name=h value=4>"
			+ "<textarea name=ta>Hi</textarea> <input type=submit name=go value=Go></form>");
		assertEquals(box(f, "p"), control(f, "p").getBounds());
		click(f, "t");
		type(f, " b");
		click(f, "p");
		type(f, "pw");
		click(f, "r2");
		key(f, KeyEvent.VK_TAB, '\t', 0);
		key(f, KeyEvent.VK_Y, 'y', 0);
		click(f, "m", 2, InputEvent.CTRL_DOWN_MASK);
		click(f, "one", 0, 0);
		click(f, "one", 2, InputEvent.CTRL_DOWN_MASK);
		assertEquals(1, ((JList) control(f, "one")).getSelectedIndices().length);
		click(f, "c");
		click(f, "ta");
		type(f, " there");
		click(f, "go");
		assertEquals("GET /get?t=a+b&p=pw&r=2&s=y&m=v&m=w&one=k&c=yes&h=4&ta=Hi+there\nnull\n", got(1));
		BrowserFrameTest.waitForTitle(f, "Got");
	}

	@Test
	public void formsPostTheirFieldsUrlencodedOrAsPartsWithTheFileNamedAndTheAnswerShowsInTheTarget() throws Exception {
		File up = new File(tmp.getRoot(), "up.txt");
		page("up.txt", "file text", "ISO-8859-1");
		BrowserFrame f = open("<form action=/multi method=post enctype=multipart/form-data target=other>"
			+ "<input name=b value=1> <input type=file name=file> <input type=submit name=up></form>"
			+ "<form action=/post method=post><input name=a value=\"x y\"><button name=go>Go</button></form>");
		click(f, "file");
		type(f, up.getPath());
		click(f, "up");
		String multi = got(1);
		String boundary = multi.substring(multi.indexOf("boundary=") + 9, multi.indexOf('\n', 20));
		assertEquals("POST /multi\nmultipart/form-data; boundary=" + boundary + "\n"
			+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n1\r\n"
			+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\nfile text\r\n--" + boundary + "--\r\n", multi);
		assertNotSame(f, window("Got"));
		assertEquals("Page", f.getTitle());
		click(f, "go");
		assertEquals("POST /post\napplication/x-www-form-urlencoded\na=x+y", got(2));
		BrowserFrameTest.waitForTitle(f, "Got");
	}

	@Test
	public void tabMovesThroughLinksAndEnabledControlsEnterFollowsALinkOrSubmitsAndAnAccesskeyFocuses() throws Exception {
		BrowserFrame f = open("<p><a href=/one name=one>one</a> <form action=/enter>"
			+ "<input name=q value=v accesskey=k> <input name=d disabled value=z> <select name=s accesskey=\"\"><option>a</select>"
			+ "<textarea name=ta></textarea></form><a href=/page?again name=two accesskey=t>two</a>");
		click(f, null, 0, 0);
		assertFocus(f, "null/page");
		String[] tabs = { "one/page", "q/q", "s/s", "ta/ta", "two/page", "null/page", "one/page" };
		for (int i = 0; i < tabs.length; i++) {
			key(f, KeyEvent.VK_TAB, '\t', 0);
			assertFocus(f, tabs[i]);
		}
		String[] back = { "null/page", "two/page", "ta/ta", "s/s", "q/q" };
		for (int i = 0; i < back.length; i++) {
			key(f, KeyEvent.VK_TAB, '\t', InputEvent.SHIFT_DOWN_MASK);
			assertFocus(f, back[i]);
		}
		key(f, KeyEvent.VK_T, 't', InputEvent.ALT_DOWN_MASK);
		assertFocus(f, "two/page");
		DDocument first = doc(f);
		key(f, KeyEvent.VK_ENTER, '\n', 0);
		for (int i = 0; i < 400 && doc(f) == first; i++) Thread.sleep(50);
		shown(f);
		key(f, KeyEvent.VK_K, 'k', InputEvent.ALT_DOWN_MASK);
		assertFocus(f, "q/q");
		type(f, "w");
		key(f, KeyEvent.VK_ENTER, '\n', 0);
		assertEquals("GET /enter?q=vw&s=a&ta=\nnull\n", got(1));
	}

	/** What the controls show: the field, the check box, the second radio button, the select, the text area */
	static String shows(BrowserFrame f) throws Exception {
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
		return ((JTextComponent) control(f, "w")).getText() + "|"
			+ ((DInputElement) doc(f).getElementsByName("c").item(0)).getChecked() + "|"
			+ ((AbstractButton) control(f, "r2")).isSelected() + "|"
			+ ((JComboBox) control(f, "s")).getSelectedItem() + "|"
			+ ((JTextComponent) control(f, "t")).getText();
	}

	@Test
	public void resetRestoresWhatThePageGaveAndNonAsciiLettersGoInThePagesCharset() throws Exception {
		BrowserFrame f = open("<form action=/cs><input name=w value=\"Gr\u00fc\"> <input type=checkbox name=c checked>"
			+ "<input type=radio name=r value=1> <input type=radio name=r id=r2 value=2 checked>"
			+ "<select name=s><option>a<option selected>b</select> <textarea name=t>T</textarea>"
			+ "<input type=reset name=undo> <input type=submit name=go></form>");
		click(f, "w");
		type(f, "\u00df");
		click(f, "c");
		click(f, "r");
		key(f, KeyEvent.VK_TAB, '\t', 0);
		key(f, KeyEvent.VK_TAB, '\t', 0);
		key(f, KeyEvent.VK_A, 'a', 0);
		click(f, "t");
		type(f, "x");
		assertEquals("Gr\u00fc\u00df|false|false|a|Tx", shows(f));
		click(f, "undo");
		assertEquals("Gr\u00fc|true|true|b|T", shows(f));
		click(f, "w");
		type(f, "\u00df");
		click(f, "go");
		assertEquals("GET /cs?w=Gr%FC%DF&c=on&r=2&s=b&t=T\nnull\n", got(1));
	}

	@Test
	public void formDataEscapesWhatWouldSplitItDropsPairsWithoutANameAndSendsAFileItCannotReadEmptyAndAFormWithoutAWindowSendsNothing() throws Exception {
		FormSubmitData fsd = new FormSubmitData(false, null);
		fsd.appendData("a b", "x&y=z+\u00fc");
		fsd.appendData("", "lost");
		fsd.appendData("n", null);
		fsd.appendFileData("f", "/no/such");
		assertEquals("a+b=x%26y%3Dz%2B%C3%BC&f=%2Fno%2Fsuch", fsd.toLocationSearchPart());
		MultipartEncoder m = new MultipartEncoder();
		m.appendFile("f", "/no/such.txt");
		String boundary = m.getHeader().substring(m.getHeader().indexOf('=') + 1);
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"such.txt\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\n\r\n--" + boundary + "--\r\n",
			new String(m.readAllBytes(), "ISO-8859-1"));
		((DFormElement) parse("<form id=x><input type=file name=f></form>").getElementById("x")).submit();
	}
}
