/*
 * Writes a text file, builds a WindowObj over the storm's "main" viewport and sets its location to
 * the file's URL. Because setLocation returns before the render ends, the test polls for up to 250
 * × 20 ms. It stops once the viewport's component is a TextArea with text, then checks that text.
 */
package ice.scripters;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.File;
import java.io.FileWriter;

import org.junit.Assume;
import org.junit.Test;

/**
 * A script's window renders a new location into its own viewport.
 */
public class WindowObjTest {

    @Test public void setLocationRendersIntoTheViewport() throws Exception {
	Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	File f = File.createTempFile("page", ".txt");
	f.deleteOnExit();
	FileWriter w = new FileWriter(f);
	w.write("from script");
	w.close();

	StormBase storm = new StormBase();
	storm.setContainer(new Panel(), "main");
	Viewport vp = storm.findViewportByName("main");
	new WindowObj(storm, vp).setLocation(f.toURI().toURL().toExternalForm());

	for (int i = 0; i < 250 && !(vp.getPilotComponent() instanceof TextArea
				    && ((TextArea) vp.getPilotComponent()).getText().length() > 0); i++)
	    Thread.sleep(20);
	assertEquals("from script", ((TextArea) vp.getPilotComponent()).getText());
	storm.dispose();
    }
}
