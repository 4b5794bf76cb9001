/*
 * Makes HTTPS sockets, either directly as SSL sockets or through a proxy, by sending a CONNECT
 * request over a plain socket and wrapping the opened tunnel in an SSL socket. The constructor
 * asks the proxy manager, when there is one, for a proxy for the URL's host. It sets host and port
 * to the proxy's, or else to the URL's, with 443 when the URL gives no port. createSocket then
 * uses getProxy to choose between the two paths.
 */
package ice.net;

import ice.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class HttpsURLConnection extends HttpURLConnection {
    
	public HttpsURLConnection(URL url) {
        
        super(url);
        
        ProxyManager pm = HttpURLConnection.getProxyManager();
        if(pm != null){
            currentProxy = pm.whatProxy(this.url.getHost(), "https");
        }
        
		// If no proxy has been configured for this file, use the site's actual
		// host and port
        
		if (currentProxy == null) {
            host = this.url.getHost();
            port = (this.url.getPort() < 0) ? getDefaultPort()
				: this.url.getPort();
		} else {
            host = currentProxy.getHost();
            port = currentProxy.getPort();
		}
	}
    
    protected int getDefaultPort() {
        return 443;
    }
    
    protected Socket getSocketTunnel(Socket s, String host)throws IOException {
	return new SSLSocket(s,host); 
    }
    
    protected Socket getSocket(InetAddress ia,int p)throws IOException { 
        return new SSLSocket(ia,p); 
    }	
	
    Socket createSocket(InetAddress target,int p) throws IOException { 
        if (getProxy() != null) {
            Socket s=null;
            boolean failed=false;
            int i;
            // At most two CONNECT attempts are made, each on a fresh plain socket to the proxy.
            for(i=0; (i<2); ++i) {
                s = new Socket(target, p);
                OutputStream os = s.getOutputStream(); 
                InputStream is = s.getInputStream(); 
                String tunnelMsg;   
                int tunnelPort = url.getPort();
                
                if (((failed) || (tunnelPort == -1))) {
                    tunnelPort = getDefaultPort();
                }   
                tunnelMsg = "CONNECT "+url.getHost()+":"+tunnelPort+" HTTP/1.0\r\n\r\n";
                os.write(new String(tunnelMsg).getBytes()); 
                /* Read back until you find two newlines */

                char c=' ';
                // c to c4 hold the last four characters read, newest in c, so the loop stops at
                // the blank line that ends the proxy's reply headers.
                char c2=' ';
                char c3=' ';
                char c4=' ';
                boolean done=false;

                failed=false;   // Reset to false
                while(!done) {
                    c4=c3;
                    c3=c2;
                    c2=c;
                    int r=is.read();
                    if (r == -1) break;   // proxy closed the connection
                    c=(char)r;
                    if ((c2 == '\r') && (c=='\n') &&
                        (c4 == '\r') && (c3 =='\n')) {
                        done=true; 
                    }

                    // A "403" anywhere in the reply marks the attempt as failed, so its socket is
                    // closed.
                    if ((c3=='4') && (c2=='0') && (c=='3')) 
                        failed=true;
                }
                if (failed) {
                    s.close(); 
                }
                else 
                    break;
            }
            s = getSocketTunnel(s,getURL().getHost());
            return s;
        } else
            return getSocket(target,p);
    }
    
}
