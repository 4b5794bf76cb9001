/*
 * Sets up the library's HTTP networking: it registers a handler class for the "http" scheme and
 * gives HttpURLConnection a cookie manager, an authentication manager that reports back to this
 * object, and a proxy manager with proxy use turned on. Each authentication event opens a dialog
 * owned by the shared browser frame.
 */
package ice.browser;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.ProxyManager;
import ice.util.net.URLStreamHandlerFactory;

public class http implements Runnable, AuthenticationListener {
  public void run() {
    // The handler is named by its class name as a string, not passed as an instance.
    URLStreamHandlerFactory.addStreamHandler(
      "http",
      "ice.net.HttpURLStreamHandler");

    HttpURLConnection.setCookieManager(new CookieManager());

    AuthenticationManager manager = new AuthenticationManager();
    manager.addAuthenticationListener(this);
    HttpURLConnection.setAuthenticationManager(manager);

    ProxyManager proxyManager = new ProxyManager();
    proxyManager.setProxyUse(true);
    HttpURLConnection.setProxyManager(proxyManager);
  }

  public void onAuthenticationEvent(AuthenticationEvent e) {
    Authentication a = e.getAuthentication();
    // The owner is the static BrowserFrame.theFrame, so that frame must exist before any
    // authentication event.
    AuthDialog d = new AuthDialog(BrowserFrame.theFrame, a);
    d.pack();
    d.show();
  }
}
