/*
 * Uses a factory that answers every type with a CountingPilot, so the storm's calls to its pilot
 * can be counted. It renders into a "main" panel and checks that suspend and resume each reach the
 * pilot once. Dispose must call the static unload once, drop the viewport and its pilot, and end
 * the viewport's event thread. A short memory-check period with a MemoryManager that always
 * reports low memory must lead to onLowMemory. tearDown undoes those memory settings.
 */
package ice.storm;

import static org.junit.Assert.*;

import ice.util.MemoryManager;

import java.awt.Component;
import java.awt.Panel;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Test;

/**
 * suspend, resume, dispose with the static unload of the Pilot classes, and the memory check.
 */
public class LifeCycleTest {

    /**
     * Static because unload is static; it is reset just before dispose so only that call is
     * counted.
     */
    static int unloads;

    /**
     * Each overridden hook only bumps its counter; parse reads nothing and the component is an
     * empty Panel.
     */
    public static class CountingPilot extends Pilot {
	int suspends, resumes, lowMemory;
	public static void unload() { unloads++; }
	public void clear(String type) { }
	public void parse(ContentLoader loader) { }
	public Component createComponent() { return new Panel(); }
	public void suspend() { suspends++; }
	public void resume() { resumes++; }
	public void onLowMemory() { lowMemory++; }
    }

    /**
     * Accepts every type and makes a new CountingPilot for any request; the pilot list is null.
     */
    static class Factory implements PilotFactory {
	public Enumeration getAllPilotInfos() { return null; }
	public boolean isContentTypeSupported(Pilot p, ContentLoader l, String type) {
	    return true;
	}
	public Pilot createPilot(String type) { return new CountingPilot(); }
	public Pilot createPilot(ContentLoader loader) { return new CountingPilot(); }
    }

    @After public void tearDown() {
	// Removes the period property and the always-low MemoryManager so later tests start without
	// them.
	System.getProperties().remove("ice.browser.memoryCheck.period");
	MemoryManager.setInstance(null);
    }

    StormBase render(StormBase storm) throws Exception {
	storm.setPilotFactory(new Factory());
	storm.setContainer(new Panel(), "main");
	// A made-up location and type: the factory takes any type, and CountingPilot.parse never reads
	// the loader.
	storm.renderContentFully(new ContentLoader(new java.net.URL("file:/x"), "x/y"), "main");
	return storm;
    }

    @Test public void suspendResumeDisposeUnload() throws Exception {
	StormBase storm = render(new StormBase());
	Viewport main = storm.findViewportByName("main");
	CountingPilot pilot = (CountingPilot) main.getPilot();

	storm.suspend();
	storm.resume();
	assertEquals(1, pilot.suspends);
	assertEquals(1, pilot.resumes);

	// Built before dispose so the viewport's event thread exists and has run an item, which lets
	// the test check afterwards that dispose ended it.
	EventDispatchThreadProbe probe = new EventDispatchThreadProbe(main);
	unloads = 0;
	storm.dispose();
	assertEquals(1, unloads);
	assertNull(storm.findViewportByName("main"));
	assertNull(main.getPilot());
	assertTrue(probe.thread.isTerminated());
    }

    /** Each Viewport has its own event thread, started when asked for. */
    static class EventDispatchThreadProbe {
	/**
	 * Asking twice gives the same thread, and a new Viewport gets a different one.
	 */
	ice.util.event_thread.EventDispatchThread thread;
	EventDispatchThreadProbe(Viewport vp) throws Exception {
	    thread = vp.getEventDispatchThread();
	    assertSame(thread, vp.getEventDispatchThread());
	    assertNotSame(thread, new Viewport().getEventDispatchThread());
	    final Object[] ran = { null };
	    // invokeAndWait returns only after execute has run there, so ran[0] is non-null.
	    thread.invokeAndWait(new ice.util.event_thread.EventDispatchThread.Item() {
		protected void execute() { ran[0] = Thread.currentThread(); }
	    });
	    assertNotNull(ran[0]);
	}
    }

    @Test public void memoryCheckCallsOnLowMemory() throws Exception {
	// A short check period and a manager that is always low; the loop below waits up to 100 × 20
	// ms for the first call.
	System.setProperty("ice.browser.memoryCheck.period", "20");
	MemoryManager.setInstance(new MemoryManager() {
	    public boolean isLowMemory() { return true; }
	});
	StormBase storm = render(new StormBase());
	CountingPilot pilot = (CountingPilot) storm.findViewportByName("main").getPilot();
	for (int i = 0; i < 100 && pilot.lowMemory == 0; i++) Thread.sleep(20);
	// Disposed before the assertion so the memory check is ended even when the assertion fails.
	storm.dispose();
	assertTrue(pilot.lowMemory > 0);
    }
}
