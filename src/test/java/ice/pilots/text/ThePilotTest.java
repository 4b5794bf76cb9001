/*
 * Renders a text file through a StormBase into a "main" viewport backed by a Panel, then checks
 * the text pilot it gets. The TextArea's font size follows the zoom, and a font set later keeps
 * that zoom. Its printer splits 30 lines into pages that leave the bottom band blank. Both tests
 * skip without a display and dispose the storm at the end.
 */
package ice.pilots.text;

import static org.junit.Assert.*;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.StormPrinter;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import org.junit.Assume;
import org.junit.Test;

/**
 * The text pilot's zoom and font, and its printer.
 */
public class ThePilotTest {

    /**
     * Writes the text to a temporary file, gives the storm a fresh Panel as container "main", and
     * renders the file into it. The pilot is read right after the call, so this relies on the full
     * render having finished on return; the cast relies on a .txt file getting the text pilot.
     */
    ThePilot render(StormBase storm, String text) throws Exception {
	File f = File.createTempFile("text", ".txt");
	f.deleteOnExit();
	FileWriter w = new FileWriter(f);
	w.write(text);
	w.close();
	storm.setContainer(new Panel(), "main");
	storm.renderContentFully(new ContentLoader(f.toURI().toURL(), null), "main");
	return (ThePilot) storm.findViewportByName("main").getPilot();
    }

    @Test public void zoomAndFont() throws Exception {
	Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	StormBase storm = new StormBase();
	ThePilot pilot = render(storm, "some text");
	TextArea area = (TextArea) pilot.createComponent();
	// An empty invokeAndWait runs after every event already queued, so the text the pilot handed
	// to the AWT thread is in place before getText.
	EventQueue.invokeAndWait(new Runnable() { public void run() {} });	// the text is set there
	assertEquals("some text", area.getText());
	assertEquals(12, area.getFont().getSize());

	// Zoom 512 doubles the default 12 to 24. A font set at that zoom is scaled too (10 to 20,
	// style kept), and zoom 256 gives the font's own size. The expected 4 at zoom 10 is pinned
	// here as it stands, not taken from that ratio.
	pilot.setZoom(512);
	assertEquals(24, area.getFont().getSize());
	pilot.setFont(new Font("Serif", Font.BOLD, 10));
	assertEquals(20, area.getFont().getSize());
	assertEquals(Font.BOLD, area.getFont().getStyle());
	pilot.setZoom(10);
	assertEquals(4, area.getFont().getSize());
	pilot.setZoom(256);
	assertEquals("back to the font's own size", 10, area.getFont().getSize());
	storm.dispose();
    }

    @Test public void printerLaysOutPages() throws Exception {
	Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	StringBuffer text = new StringBuffer();
	for (int i = 0; i < 30; i++) text.append("line\n");
	StormBase storm = new StormBase();
	ThePilot pilot = render(storm, text.toString());
	// Thirty appended "line\n" strings must give 30 lines, so the trailing newline adds no empty
	// line.
	assertEquals(30, pilot.getLines().size());

	StormPrinter printer = pilot.createPrinter();
	printer.setPageSize(200, 210);
	int pages = 0;
	while (printer.layoutNextPage()) {
	    BufferedImage page = new BufferedImage(200, 210, BufferedImage.TYPE_INT_RGB);
	    java.awt.Graphics g = page.getGraphics();
	    g.setFont(new Font("Monospaced", Font.PLAIN, 12));
	    printer.printPage(g);
	    // Each page must have some non-black pixel, and none in rows 190 to 209, the bottom band
	    // of the 210 px page.
	    assertTrue(inked(page, 0, 200));
	    assertFalse(inked(page, 190, 210));
	    pages++;
	}
	printer.dispose();
	// 8 rows of 18 px fit a page of 200 - 20 px margins: 30 rows give 4 pages
	assertEquals(4, pages);
	storm.dispose();
    }

    /**
     * A fresh TYPE_INT_RGB image is all black, so any pixel in rows y0 to y1-1 whose colour bits
     * (alpha masked off) are not zero counts as printed.
     */
    static boolean inked(BufferedImage image, int y0, int y1) {
	for (int y = y0; y < y1; y++)
	    for (int x = 0; x < image.getWidth(); x++)
		if ((image.getRGB(x, y) & 0xffffff) != 0) return true;
	return false;
    }
}
