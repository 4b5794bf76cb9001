/*
 * Keeps the entries of jar files in memory as byte arrays keyed by their full jar: URL string,
 * through one shared instance. addJarFile downloads and unzips a jar, and getResource then looks
 * entries up by URL or string, giving null for anything not loaded. All methods synchronize on the
 * instance.
 */
package ice.storm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class JarCache_jdk11{

    private static JarCache_jdk11 jarCache; // a singleton

    static synchronized JarCache_jdk11 getInstance(){
        if(jarCache == null){ 
            jarCache = new JarCache_jdk11();
        }
        return jarCache;
    }

    private Hashtable loadedJarFiles = new Hashtable();
    private Hashtable resources = new Hashtable();

    synchronized void clear() {
        loadedJarFiles.clear();
        resources.clear();
    }

    synchronized void addJarFile(URL jarUrl) {
        // A jar already loaded is skipped; one that failed is tried again, since it is recorded
        // only after every entry was read.
        if(null != loadedJarFiles.get(jarUrl)){
            return;
        }
        BufferedInputStream bufferedJarInputStream = null;
        ZipInputStream zipJarInputStream = null;

        try {
            URLConnection uc = jarUrl.openConnection();
            InputStream jarInputStream = uc.getInputStream();
            bufferedJarInputStream = new BufferedInputStream(jarInputStream);
        } catch (Exception e){              
            // If the connection cannot be opened the jar is simply not loaded.
            return;
        }

        byte[] buffer = new byte[1024];           

        try{                 
            zipJarInputStream = new ZipInputStream(bufferedJarInputStream);           
            int bytesRead;
            ZipEntry entry = null;  
         
            while((entry = zipJarInputStream.getNextEntry())!= null){  
                String name = entry.getName();
                
                // resources are looked up by their full jar: URL string
                String jarName = "jar:" + jarUrl.toString()+ "!/" + name;
                
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                                
                // read returns -1 at the end of the current entry, not of the jar, so each entry
                // is read whole.
                while ((bytesRead = 
                        zipJarInputStream.read(buffer)) >= 0){  
                    outBuffer.write(buffer, 0, bytesRead);
                }
                byte[] theResourceData = outBuffer.toByteArray();
                resources.put(jarName, theResourceData);
            }
            // An error part way leaves the entries already read in resources but the jar unmarked.
            loadedJarFiles.put(jarUrl, jarUrl);
        }
        catch (IOException e) {} 
        catch(Throwable error) {} 
        finally{      
            if(zipJarInputStream != null){ 
                try {
                    zipJarInputStream.close();
                } catch(Exception e){
                }
            };
        }                                         
    }

    synchronized byte[] getResource(URL url){
        return (byte[])resources.get(url.toString());
    }

    synchronized byte[] getResource(String absJarName){      
        return (byte[])resources.get(absJarName);
    }
}
