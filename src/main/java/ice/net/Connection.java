package ice.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data source behind a stream: asked whether more data came, closed or disconnected, and opened as
 * a stream.
 */
public interface  Connection {

    public  boolean moreData() throws  IOException;

    public  void close()  throws IOException;

    public void disconnect()  throws IOException;

   public InputStream getInputStream( HttpURLConnection u ) throws IOException; 
}
