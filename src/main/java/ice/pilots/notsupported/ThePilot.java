package ice.pilots.notsupported;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.LPilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/** This pilot is used for all the types of content
on which no pilot is found. this pilot is not meant
to parse the content, but just to prompt the user. 
*/

 
public class ThePilot extends LPilot {
    MyComponent  myc;
    private int width  = 100;
    private int height = 50;
    private int BUFFERSIZE = 16384;
    private URL theURL;
    private String contentType;
    private ContentLoader theContentLoader;
    private boolean alreadySaved = false;
    private boolean imagesOffMode = false;
    static final int NOTFOUND_WIDTH  = 10;    
    static final int NOTFOUND_HEIGHT = 10;
     
    
    public void clear(String contentType) {
        this.contentType=contentType;
    }
    
    public void parse(ContentLoader theContentLoader) throws IOException {
        this.theContentLoader=theContentLoader;
        theURL = theContentLoader.getURL();
        // New content: not saved yet, and not an image unless its URL says so.
        alreadySaved = false;
        imagesOffMode = false;
	String strURL=theURL.toString();
	// This is a plain substring test on the whole URL string, so ".gif" anywhere, even in the
	// query, selects the placeholder cross and suppresses the hint.
	if (strURL.indexOf(".gif") != -1 || strURL.indexOf(".jpg") != -1 || strURL.indexOf(".jpeg") != -1 || strURL.indexOf(".png") != -1) {
                imagesOffMode=true;      
                // The component exists only after createComponent has run, so it may still be null
                // here.
                if(myc != null) {
		   myc.setShowanyThing(false);
                }
        } else if(myc != null) {
		myc.setShowanyThing(true);	  
        }
 
        firePropertyChange("location", null, theContentLoader.getLocation());
	firePropertyChange("title", null, theContentLoader.getLocation());
        // Image URLs get no "not supported" hint.
        if(imagesOffMode==false) {
            Hint hint = new Hint(this, theContentLoader);
            hint.setCustomDescription("The content of type \"" + theContentLoader.getContentType() + "\" is not supported");
            firePropertyChange("hint", null, hint);
        }
        getPilotContext().refresh();
    }
    // image URLs only get a small placeholder cross instead of the message
   public void paint(Graphics g) {
	// The cross fits a 10x10 box: a white 9x9 fill at the origin, then red diagonals between (2,2)
	// and (7,7).
	if(imagesOffMode == true) {
		g.setColor(Color.white);
		g.fillRect(0, 0, NOTFOUND_WIDTH - 1, NOTFOUND_HEIGHT - 1);
		//draw cross lines
		g.setColor(Color.red);
		g.drawLine(2, 2, 7, 7);
		g.drawLine( 2, 7, 7, 2);
		 
		 return;
	}
        g.setColor(Color.lightGray);
        g.fillRect(0,0,width,height);
        g.setColor(Color.black);
        g.setFont(new Font("Serif",Font.PLAIN,10));
        g.drawString("No pilot found for ",10,20);
        g.drawString(contentType,10,40);
        g.setColor(Color.black);
        g.drawRect(0,0,width-1,height-1);
      
    }
    /**
     * Every call returns the same component.
     */
    public Component createComponent() {
    if(myc != null) return myc;
        myc = new MyComponent(this);
        return myc;
    }
    
    void doSave() throws IOException {
    // Saves each content at most once, because the copy reads its stream to the end. Image URLs
    // never save.
    if(alreadySaved || imagesOffMode) return; //no repetatable dialog box... to avoid reading inputstream again and again.
        String strURL=theURL.getFile();
        // The suggested name is the text after the last '/' of the URL file part. For example,
        // "/d/a.zip?x=1" gives "a.zip?x=1". With no '/', no name is suggested.
        int ni = strURL.lastIndexOf('/');
        String fname=null;
        if(ni >= 0) {
            fname = strURL.substring(ni+1);//get the file name to save
        }
        Viewport v = getPilotContext().findViewportByName(getPilotContext().getViewportId());
        String fpath =  chooseFile(v, fname);//a dialog to prompt the user to get path name to store a binary file
        // A null path means the dialog was cancelled.
        if(fpath == null) return;
        File f = new File(fpath);
        // Missing parent directories are created; the result of mkdirs is not checked.
        if(f.getParent()!=null){
         File fp = new File(f.getParent());
         if(!fp.exists())
          fp.mkdirs();
        }
        if (f != null) {
            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            BufferedInputStream bis=new BufferedInputStream(theContentLoader.getInputStream());
            byte[] b = new byte[BUFFERSIZE];
            int n = 1;
            
            try {
                // Copies in BUFFERSIZE chunks until read returns -1 at end of stream.
                do {
                    n = bis.read(b, 0, BUFFERSIZE);
                    if (n > 0)                   
                        bos.write(b, 0, n);
                } while (n > 0);
            
                bos.flush();
            } finally {
                bis.close();
                bos.close();
                fos.flush();
                fos.close();
            }
            // The flag is set only after a complete copy. If an exception is thrown earlier, it
            // stays false.
            alreadySaved = true;
        }
    }

    public void setSize(int w, int h) {
        width=w;
        height=h;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getWidth() {
        return width;
    }
    
    private String chooseFile(Viewport v, String fileName) {
        Frame owner = new Frame();
        FileDialog fd = new FileDialog(owner,"Select file to Save:",FileDialog.SAVE);
        if(fileName != null) {
            fd.setFile(fileName);
        }
        fd.show();
        owner.dispose();
        // FileDialog reports a cancel as a null file.
        if (fd.getFile() == null) {
            return null;
        } else
            return new String(fd.getDirectory()+fd.getFile());
    }
}
