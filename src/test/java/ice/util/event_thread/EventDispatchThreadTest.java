/*
 * Drives an EventDispatchThread, which runs queued Items on its own thread: at once, after a
 * delay, or once prescheduled items are released. Each test gets a fresh thread and a log that
 * Note items append to, and @After terminates the thread so none outlives its test. Assertions
 * follow a drain, so they see only items posted before it.
 */
package ice.util.event_thread;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class EventDispatchThreadTest {

	EventDispatchThread edt = new EventDispatchThread();
	Vector log = new Vector();

	class Note extends EventDispatchThread.Item {
		String name;
		Note(String name) { this.name = name; }
		/**
		 * result is the value invokeAndWait hands back to its caller.
		 */
		protected void execute() { log.addElement(name); result = name + " done"; }
	}

	@After
	public void end() { edt.terminate(); }

	/** Waits until everything posted before now has run. */
	void drain() { edt.invokeAndWait(new Note("-")); log.removeElement("-"); }

	@Test
	public void delayedItemsRunInDueOrder() throws Exception {
		edt.start();
		edt.invokeLater(new Note("c"), 300);
		edt.invokeLater(new Note("a"));
		edt.invokeLater(new Note("b"), 150);
		edt.invokeLater(new Note("a2"));
		Thread.sleep(500);
		drain();
		// Undelayed items run in posting order and delayed ones once due, so b (150 ms) runs
		// before c (300 ms) whatever order they were posted in.
		assertEquals("[a, a2, b, c]", log.toString());
	}

	@Test
	public void invokeAndWaitGivesResultOrException() {
		edt.start();
		// With a 50 ms timeout the item still finishes, and its result string comes back.
		assertEquals("x done", edt.invokeAndWait(new Note("x"), 50));
		try {
			// An exception thrown in execute is rethrown to the thread that called invokeAndWait.
			edt.invokeAndWait(new EventDispatchThread.Item() {
				protected void execute() { throw new IllegalStateException("boom"); }
			});
			fail();
		} catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}
		final Object[] current = new Object[1];
		edt.invokeAndWait(new EventDispatchThread.Item() {
			protected void execute() { current[0] = EventDispatchThread.current(); }
		});
		// current() called on the dispatch thread returns that EventDispatchThread.
		assertSame(edt, current[0]);
	}

	@Test
	public void prescheduledItemsWaitForRelease() throws Exception {
		edt.start();
		edt.addToPrescheduled(new Note("p1"));
		edt.addToPrescheduled(new Note("p2"), 100);
		Thread.sleep(200);
		drain();
		// Prescheduled items stay unrun, even past p2's 100 ms delay, until
		// invokePrescheduledLater releases them.
		assertEquals(0, log.size());
		edt.invokePrescheduledLater();
		Thread.sleep(200);
		drain();
		assertEquals("[p1, p2]", log.toString());
	}

	@Test
	public void filterDropsItemsBothQueued() throws Exception {
		edt.invokeLater(new Note("keep"));
		edt.invokeLater(new Note("drop"));
		edt.addToPrescheduled(new Note("drop"));
		edt.addToPrescheduled(new Note("keep2"));
		// Filtering before start, while all four items are still queued, shows it removes items
		// from both the normal and the prescheduled queue.
		edt.filterItems(new EventDispatchThread.Filter() {
			public boolean filterItem(EventDispatchThread.Item item) {
				return !((Note)item).name.equals("drop");
			}
		});
		edt.start();
		edt.invokePrescheduledLater();
		drain();
		assertEquals("[keep, keep2]", log.toString());
	}

	/** A thread waiting in invokeAndWait on an item that stays queued, as the loop is not started. */
	Thread waiter() throws Exception {
		Thread t = new Thread() {
			public void run() { edt.invokeAndWait(new Note("w")); }
		};
		t.setDaemon(true);
		t.start();
		while (t.getState() != Thread.State.WAITING) Thread.sleep(10);
		return t;
	}

	@Test
	public void droppedItemsReleaseTheirWaiters() throws Exception {
		Thread t = waiter();
		edt.filterItems(new EventDispatchThread.Filter() {
			public boolean filterItem(EventDispatchThread.Item item) { return false; }
		});
		t.join(2000);
		// A waiter whose item is discarded, by a filter here or by clearQueue below, must be
		// woken, not left blocked.
		assertFalse("filterItems", t.isAlive());
		t = waiter();
		edt.clearQueue();
		t.join(2000);
		assertFalse("clearQueue", t.isAlive());
		assertEquals(0, log.size());
	}

	@Test
	public void terminateDropsTheQueueAndRefusesMore() throws Exception {
		edt.start();
		edt.invokeLater(new Note("late"), 200);
		edt.terminate();
		assertTrue(edt.isTerminated());
		edt.invokeLater(new Note("after"));
		// After terminate, invokeAndWait returns null at once instead of blocking, and the 200 ms
		// item queued earlier never runs.
		assertNull(edt.invokeAndWait(new Note("wait")));
		Thread.sleep(300);
		assertEquals(0, log.size());
		// currentTerminated is called here from the test thread, not the dispatch thread.
		assertTrue(EventDispatchThread.currentTerminated());
	}
}
