/*
 * Checks the static protocol registry of URLStreamHandlerFactory. Handlers registered by class
 * name or by Class are created on demand, and an unloadable or unregistered protocol yields null.
 * A vetoed protocol gets a VetoProtocol handler that refuses connections, and closeAllConnections
 * reaches loaded handlers. The registry is static and shared, so each test uses its own protocol
 * name.
 */
package ice.util.net;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;

public class URLStreamHandlerFactoryTest {

	/**
	 * closeAll is static, so its counter is too; it is never reset, so the test compares values
	 * before and after.
	 */
	static int closed;

	public static class TestHandler extends URLStreamHandler {
		protected URLConnection openConnection(URL u) { return null; }
		public static void closeAll() { closed++; }
	}

	URLStreamHandlerFactory factory = new URLStreamHandlerFactory();

	@Test
	public void handlersByNameAndByClass() {
		URLStreamHandlerFactory.addStreamHandler("tst1", TestHandler.class.getName());
		URLStreamHandlerFactory.addStreamHandler("tst2", TestHandler.class);
		// This class cannot be loaded, so creating the handler yields null instead of throwing.
		URLStreamHandlerFactory.addStreamHandler("tst3", "no.such.Handler");
		assertTrue(factory.createURLStreamHandler("tst1") instanceof TestHandler);
		assertTrue(factory.createURLStreamHandler("tst2") instanceof TestHandler);
		assertNull(factory.createURLStreamHandler("tst3"));
		assertNull(factory.createURLStreamHandler("unregistered"));
		URLStreamHandlerFactory.removeStreamHandler("tst2");
		assertNull(URLStreamHandlerFactory.get("tst2"));
	}

	@Test
	public void vetoedProtocolIsRefused() throws Exception {
		URLStreamHandlerFactory.addStreamHandler("tst4", TestHandler.class);
		URLStreamHandlerFactory.vetoProtocol("tst4");
		URLStreamHandler h = factory.createURLStreamHandler("tst4");
		assertTrue(h instanceof VetoProtocol);
		// While vetoed, get no longer returns the registered handler, yet unVetoProtocol restores
		// it.
		assertNull(URLStreamHandlerFactory.get("tst4"));
		try {
			new URL(null, "tst4://host/x", h).openConnection();
			fail();
		} catch (IOException e) {
			// The refusal's message names the protocol.
			assertTrue(e.getMessage().indexOf("tst4") >= 0);
		}
		URLStreamHandlerFactory.unVetoProtocol("tst4");
		assertTrue(factory.createURLStreamHandler("tst4") instanceof TestHandler);
	}

	@Test
	public void closeAllConnectionsCallsEachLoadedHandler() {
		URLStreamHandlerFactory.addStreamHandler("tst5", TestHandler.class.getName());
		// The handler is created first so that it counts as loaded when closeAllConnections runs.
		factory.createURLStreamHandler("tst5");
		int before = closed;
		URLStreamHandlerFactory.closeAllConnections();
		assertTrue(closed > before);
	}
}
