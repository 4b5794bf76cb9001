/*
 * Checks where the FloatManager puts floats and how it clears them, how the FixedPainter places
 * positioned boxes against their containing block, and the CSSLayout of a parsed page with a
 * float, a br clear, a relatively shifted span and a clipped fixed box. floater and positioned
 * build bare boxes, setting only the CSSAttribs fields that these managers read. bounds turns a
 * placed box into a rectangle for comparison.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.browser.StyledPageTest;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The rules that images, floats and positioned boxes rest on: where the FloatManager puts
 * floats and how it clears them, how the FixedPainter solves a positioned box against its
 * containing block, and the layout of pages parsed as the pilot parses them.
 */
public class ImagesFloatsTest {

	/**
	 * side is the value of do_floats, 1 for a left float and 2 for a right one in these tests; the
	 * margin is stored in ox and oy before the float is placed.
	 */
	static BlockBox floater(int side, int w, int h, int margin) {
		CSSAttribs css = new CSSAttribs();
		css.do_floats = side;
		BlockBox b = new BlockBox(null, css, null, (byte) 1);
		b.width = w;
		b.height = h;
		b.ox = b.oy = margin;
		return b;
	}

	@Test
	public void floatsGoSideBySideWithinTheLineBoundsAndClearsMoveBelowThem() {
		FloatManager fm = FloatManager.newFloatManager(0, 300);
		fm.translate(10, -10);
		// l1 and l2 are left floats, r a right one, with margins 0, 5 and 10.
		BlockBox l1 = floater(1, 50, 40, 0), l2 = floater(1, 30, 60, 5), r = floater(2, 40, 20, 10);
		fm.addFloater(l1);
		fm.addFloater(l2);
		fm.addFloater(r);
		fm.advance(0);
		assertEquals(new Point(10, 0), new Point(l1.ox, l1.oy));
		// l2 starts after l1's 50 plus its own margin: 10 + 50 + 5 = 65.
		assertEquals(new Point(65, 5), new Point(l2.ox, l2.oy));
		assertEquals("the margin of a right float kept", new Point(240, 10), new Point(r.ox, r.oy));
		assertEquals(90, fm.getAvailableX());
		assertEquals(130, fm.getAvailableWidth());
		// Ending r frees 60 = its width 40 plus both 10 margins, so the width grows from 130 to
		// 190.
		fm.advance(45);
		assertEquals("the right float ended", 190, fm.getAvailableWidth());
		// l2 reaches 60 + 2 × 5 = 70 down, so 70 - 45 = 25 remain below the current line; l1 at 40
		// has already ended.
		assertEquals(25, fm.clearLeft());
		// r ended at 20 + 2 × 10 = 40, before 45, so nothing is left to clear on the right.
		assertEquals(0, fm.clearRight());
		BlockBox wide = floater(2, 400, 10, 0);
		fm.addFloater(wide);
		fm.advance(0);
		assertEquals("a right float wider than the line starts at its left bound", 10, wide.ox);
		// skipTill gives 10, the height of the wide float.
		assertEquals(10, fm.skipTill(0));
		assertEquals(280, fm.getAvailableWidth());
		for (int i = 0; i < 25; i++) fm.addFloater(floater(1, 10, 10, 0));
		fm.advance(0);
		// 25 floats of 10 fit side by side within the 280 available: 25 × 10 = 250.
		assertEquals("25 floats side by side", 250, fm.getAvailableX());
		fm.dispose();
	}

	/**
	 * parent becomes the containing block; with null, the block is the area given to layout.
	 */
	static PositionedBox positioned(CSSBox parent, int left, int top, int right, int bottom, int w, int h) {
		CSSAttribs css = new CSSAttribs();
		css.position = CSSAttribs.ABSOLUTE;
		css.left = left;
		css.top = top;
		css.right = right;
		css.bottom = bottom;
		css.width = w;
		css.height = h;
		PositionedBox b = new PositionedBox(null, css, null);
		b.setParentBox(parent);
		return b;
	}

	static Rectangle bounds(CSSBox b) {
		return new Rectangle(b.ox, b.oy, b.width, b.height);
	}

	@Test
	public void positionedBoxesAreSolvedFromTheirSidesWidthAndMarginsAgainstTheirContainingBlock() {
		int a = CSSAttribs.AUTO;
		PositionedBox given = positioned(null, 10, 20, a, a, 100, 50);
		PositionedBox fromEnd = positioned(null, a, a, 20, 30, 100, 50);
		PositionedBox percent = positioned(null, 0, 0, a, a, 25, 10);
		// With this flag set the result is width 125, which is 25% of the 500-wide block.
		percent.css.percentage_flag = 0x100000;
		PositionedBox centred = positioned(null, 0, 0, 0, a, 100, 10);
		centred.css.margin_left = centred.css.margin_right = a;
		PositionedBox inner = positioned(given, a, 5, 0, a, 20, 10);
		FixedPainter fp = new FixedPainter();
		PositionedBox[] all = { given, fromEnd, percent, centred, inner };
		for (int i = 0; i < all.length; i++) fp.add(all[i]);
		fp.layout(500, 300);
		assertEquals(new Rectangle(10, 20, 100, 50), bounds(given));
		// From the far sides: x = 500 - 20 - 100 = 380, y = 300 - 30 - 50 = 220.
		assertEquals(new Rectangle(380, 220, 100, 50), bounds(fromEnd));
		assertEquals(new Rectangle(0, 0, 125, 10), bounds(percent));
		// Auto margins split what is left: (500 - 100) / 2 = 200.
		assertEquals(new Rectangle(200, 0, 100, 10), bounds(centred));
		// Against given at (10, 20, 100 × 50): x = 10 + 100 - 0 - 20 = 90, y = 20 + 5 = 25.
		assertEquals("in the box that holds it", new Rectangle(90, 25, 20, 10), bounds(inner));
		// The extents reach fromEnd's far edges: 380 + 100 = 480 and 220 + 50 = 270.
		assertEquals(480, fp.maxWidth);
		assertEquals(270, fp.maxHeight);
	}

	@Test
	public void brClearAnInlineRelativeShiftAndAFixedBoxWithAClipThatCutsPaintAndClicks() throws Exception {
		DDocument d = Pages.parse("<body style='margin: 0'>"
			+ "<div style='float: left; width: 50px; height: 40px'></div><p id=p style='margin: 0'>a<br clear=all>"
			+ "b <span style='position: relative; left: 7px; top: 3px'>c</span></p><div id=x style='position:"
			+ " fixed; right: 10px; bottom: 20px; width: 100px; height: 50px; clip: rect(0, 40px, auto, auto);"
			+ " background-color: #ff0000'></div>");
		CSSLayout l = new CSSLayout(d);
		l.build();
		l.layout(400, 300);
		DNode p = (DNode) d.getElementById("p");
		// p's children are a, br, b, then the span, whose first child holds c.
		TextBox a = (TextBox) l.findBox(p.first), b = (TextBox) l.findBox(p.first.next.next);
		TextBox c = (TextBox) l.findBox(p.first.next.next.next.first);
		assertEquals("beside the float", new Point(50, 0), new Point(a.ox, a.oy));
		assertEquals("below it", new Point(0, 40), new Point(b.ox, b.oy));
		// c sits where it would follow b (b.width + b.sw), moved by the relative offsets 7 right
		// and 3 down.
		assertEquals(new Point(b.width + b.sw + 7, b.oy + 3), new Point(c.ox, c.oy));

		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		l.paint(g);
		g.dispose();
		// The fixed box lies at 400 - 10 - 100 = 290 and 300 - 20 - 50 = 230; the clip's right
		// edge of 40 leaves 290 to 330 painted, at the full height of 50.
		assertEquals("the part within the clip", new Rectangle(290, 230, 40, 50), StyledPageTest.find(img, 0xff0000));
		DNode x = (DNode) d.getElementById("x");
		assertSame(x, l.getBoxAt(300, 240, new Point()).getDomNode());
		// At x 350 the point is inside the box but outside the clip, so it does not hit x.
		assertNotSame(x, l.getBoxAt(350, 240, new Point()).getDomNode());
		l.dispose();
	}
}
