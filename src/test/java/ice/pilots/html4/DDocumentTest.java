/*
 * Checks the DDocument that the parser builds from a page: its repair against the DTD, the
 * decoding of character references and charsets, and the DOM event flow of capture, target and
 * bubble, with the checkbox's default action. It uses parse and outline from Pages; the expected
 * outlines write each element as its tag, with its children in parentheses separated by '|'.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The document that the parser builds from a page: its repair against the DTD, the
 * references and charsets it decodes, and the flow of its events.
 */
public class DDocumentTest extends Pages {

	@Test
	public void brokenPageIsRepairedAgainstTheDtd() throws Exception {
		// The second title is dropped; each p closes at the next p or ul; the inner ul stays in
		// its li; stray text in the table moves before it; a TBODY is added; the stray end tags
		// leave end and last in the body.
		DDocument doc = parse("<title>Broken</title>text<title>Second</title><p>one<p>two"
			+ "<ul><li>a<li>b<ul><li>c</ul></ul><table>stray<tr><td>d<td>e<tr><td>f</table>end</b></p>last");
		assertEquals("Broken", doc.getTitle());
		assertEquals("BODY(text|P(one)|P(two)|UL(LI(a)|LI(b|UL(LI(c))))|stray"
			+ "|TABLE(TBODY(TR(TD(d)|TD(e))|TR(TD(f))))|end|last)", outline(doc.getDBody()));
		// body's first child is the text "text", so p is the first P.
		DNode p = doc.getDBody().first.next;
		// Inserting a node before itself returns it and leaves the tree as it was.
		assertSame(p, doc.getDBody().insertBefore(p, p));
		assertEquals("BODY(text|P(one)|P(two)|", outline(doc.getDBody()).substring(0, 24));
		assertNotSame(p, p.getNextSibling());
	}

	@Test
	public void referencesAreDecodedOutsideScriptAndAttributesAreNullWhenAbsent() throws Exception {
		// &lt3 and &eacute decode without a semicolon, while &bogus; and a bare & stay as written;
		// script content stays raw, textarea decodes its references, and both textarea and pre
		// drop the newline right after the start tag.
		DDocument doc = parse("<p id=p title='&lt;&quot;x&gt;'>&amp; &lt3 &eacute &#233;&#x263A; &bogus; a&b"
			+ "<script>a&amp;<b></script><textarea id=t>\n&lt;t&gt;</textarea><pre>\n a  b</pre>");
		DElement p = (DElement) doc.getElementById("p");
		assertEquals("<\"x>", p.getAttribute("title"));
		// An absent attribute gives null, not "".
		assertNull(p.getAttribute("alt"));
		// substring(5) cuts off the leading "BODY(".
		assertEquals("P(& <3 \u00e9 \u00e9\u263a &bogus; a&b|SCRIPT(a&amp;<b>)|TEXTAREA(<t>))|PRE( a  b))",
			outline(doc.getDBody()).substring(5));
	}

	@Test
	public void charsetIsTheResponsesElseTheMetasElseLatin1() throws Exception {
		// The same three bytes give different letters by charset: the response's ISO-8859-5 wins
		// over the meta's windows-1251; a type without a charset falls back to the meta; with
		// neither, or with an unknown charset, Latin-1 is used.
		byte[] page = "<meta content='text/html; charset=windows-1251'><p>\u00cf\u00d0\u00c8".getBytes("ISO-8859-1");
		String[] types = { "text/html; charset=ISO-8859-5", "text/html", null, "text/html; charset=x-no-such" };
		String[] texts = { "\u042f\u0430\u0428", "\u041f\u0420\u0418", "\u00cf\u00d0\u00c8", "\u00cf\u00d0\u00c8" };
		for (int i = 0; i < types.length; i++) {
			// From the third case on, the page has no meta, so the last two cases fall to Latin-1.
			if (i == 2) page = "<p>\u00cf\u00d0\u00c8".getBytes("ISO-8859-1");
			DDocument doc = parse(page, types[i]);
			assertEquals(texts[i], doc.getDBody().getInnerText());
		}
	}

	/** Logs its name and the phase, and stops or prevents the event as it is told. */
	static EventListener listener(final Vector log, final String name, final String does) {
		return new EventListener() {
			public void handleEvent(Event e) {
				log.addElement(name + e.getEventPhase());
				if (does.equals("stop")) e.stopPropagation();
				if (does.equals("prevent")) e.preventDefault();
			}
		};
	}

	@Test
	public void eventFlowsCaptureTargetBubbleThenTheDefaultAction() throws Exception {
		// Case 0 lets the event flow, in case 1 the capturing document listener stops it, and in
		// case 2 the target listener prevents the default.
		String[] capture = { "", "stop", "" }, target = { "", "", "prevent" };
		// Phases per DOM Events: 1 capture, 2 at target, 3 bubble; stopping at capture leaves only
		// document1.
		String[] logs = { "[document1, input2, body3, document3]", "[document1]",
			"[document1, input2, body3, document3]" };
		// The click checks the box unless the default is prevented; stopping propagation leaves
		// the default in place.
		boolean[] checked = { true, true, false };
		for (int i = 0; i < logs.length; i++) {
			DDocument doc = parse("<form><input type=checkbox id=c></form>");
			DInputElement box = (DInputElement) doc.getElementById("c");
			Vector log = new Vector();
			doc.addEventListener("click", listener(log, "document", capture[i]), true);
			doc.addEventListener("click", listener(log, "document", ""), false);
			doc.getDBody().addEventListener("click", listener(log, "body", ""), false);
			box.addEventListener("click", listener(log, "input", target[i]), false);
			box.click();
			assertEquals(logs[i], log.toString());
			assertEquals(checked[i], box.getChecked());
			// A click made by script: dispatchEvent returns false only when a listener called
			// preventDefault, as the target listener does in case 2.
			Event e = doc.createEvent("Events");
			e.initEvent("click", true, true);
			assertEquals("dispatchEvent: true unless prevented", i != 2, box.dispatchEvent(e));
		}
	}
}
