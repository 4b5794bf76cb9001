/*
 * Shows plain text content. init builds a text area by reflection, and parse reads the whole
 * stream into one string for that area. parse also splits the string into a line vector, which
 * ThePrinter prints from. The font field holds the unzoomed base font, and setZoom and setFont
 * both derive the shown size from it as base size × zoom / 256, never below 4. init must run
 * before clear, parse or the font methods, because they all use the text area it creates.
 */
package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.StormPrinter;
import ice.util.ICEException;
import ice.util.MemoryManager;

import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Vector;

public class ThePilot extends Pilot {
    private URL theURL;
    private VisualComponent vis;
    private Vector lines;
    private int zoomFactor = 256;
    /** The font at zoom 256, which the zoom scales */
    private Font font;
    private static Font defaultFont = null;
    private MemoryManager memoryManager;
    /**
     * The font is created lazily as 12-point Monospaced on the first call and then cached;
     * setDefaultFont replaces it for later init calls.
     */
    public static Font getDefaultFont() {
        Font f = defaultFont;
        if(f == null) {
            f = new Font("Monospaced", Font.PLAIN, 12);
            defaultFont = f;
        }
        return f;
    }
    public static void setDefaultFont(Font f) {
        defaultFont = f;
    }
       
    /**
     * Awt_or_Jfc picks the package of the TextArea class, so "awt" loads
     * ice.pilots.text.awt.TextArea. If loading or casting fails, the exception is swallowed and
     * vis stays null.
     */
    public void init(PilotContext p, String Awt_or_Jfc) {
        this.context=p;
        String classname = "ice.pilots.text."+Awt_or_Jfc+".TextArea";
        memoryManager = MemoryManager.getInstance();
        try {
            vis = (VisualComponent)Class.forName(classname).newInstance();
            font = getDefaultFont();
            vis.setTheFont(font);
        } catch (Exception ex) {
            // the text area implementation could not be created
        } 
    }
    
    public java.net.URL getBaseLocation() {
        return theURL;
    }    
    public Component createComponent() {
        return (Component)vis;
    }    
    public Vector getLines() {
        return lines;
    }    
    public void clear(String contentType) {
        // blank text area when no data is present
        vis.setTheText("");
    }  
    
    public void parse(ice.storm.ContentLoader loader) throws IOException {
        lines = new Vector();
        theURL = loader.getURL();

        firePropertyChange("location", null, loader.getLocation());
        firePropertyChange("title", null, loader.getLocation());

        StringBuffer sb = new StringBuffer();

        // An InputStreamReader built without a charset decodes with the platform default encoding.
        BufferedReader br = new BufferedReader(new InputStreamReader(loader.getInputStream()));
        char data[] = new char[100];
        int readCount;
        int counter = 0;

        try {
            readCount = br.read(data, 0, data.length);
            while (readCount != -1) {
                // Memory is checked only on every tenth 100-char chunk, about every 1000
                // characters. In low memory the partial text is dropped and the load ends with an
                // ICEException.
                if(++counter >= 10) {
                    counter = 0;
                    if((memoryManager != null) && (memoryManager.isLowMemory())) {
                        lines = null;
                        sb = null;
                        br.close();
                        throw new ICEException (1, 3, 2);
                    }
                }
                sb.append(data, 0, readCount);
                readCount = br.read(data, 0, data.length);
            }
        } catch(OutOfMemoryError err) {
            lines = null;
            sb = null;
            br.close();
            throw new ICEException (1, 3, 2);
        } catch(IOException e) {
            br.close();
            throw e;
        }
        br.close();

        // lines holds the text's lines without their ends, and the printer draws each on its
        // own row.
        br = new BufferedReader(new StringReader(sb.toString()));
        for (String line = br.readLine(); line != null; line = br.readLine())
            lines.addElement(line);

        vis.setTheText(sb.toString());
    }
    
    /**
     * Setting the same zoom again does nothing. The shown font keeps the text area's current name
     * and style, takes its size from the base font, and is replaced only when that size changes.
     */
    public void setZoom(int i) {
        if (i!=zoomFactor) {
            zoomFactor=i;
            Font f=vis.getTheFont();
            if (f!=null) {
                int oldSize=f.getSize();
                // zoomFactor is fixed point with 256 as 1x, and sizes never go below 4. For
                // example, a font of size 12 at zoom 384 gives 12*384>>8 = 18.
                int newSize=(font.getSize()*zoomFactor)>>8;
                if (newSize<4) newSize=4;
                if (oldSize!=newSize) vis.setTheFont(new Font(f.getName(),f.getStyle(),newSize));
            }
        }
    }
    /**
     * f becomes the new base font, and only a scaled copy goes to the text area, and only if it
     * differs from the current one. Example: size 10 at zoom 128 gives 5, while size 6 at zoom 128
     * gives 3, which is raised to 4.
     */
    public void setFont(java.awt.Font f) {
        font=f;
        int newSize=(f.getSize()*zoomFactor)>>8;
        if (newSize<4) newSize=4;
        Font f1=new Font(f.getName(),f.getStyle(),newSize);
        if (!f1.equals(vis.getTheFont())) vis.setTheFont(f1);
    }
    
    /**
     * Each call returns a new printer with fresh pagination state that reads its lines from this
     * pilot.
     */
    public StormPrinter createPrinter() {
        return new ThePrinter(this);
    }    
}
