package ice.net;

import java.io.Serializable;
import java.util.Date;

class CachedObject implements Serializable {
  /**
   * -1 until prepareObject copies in the manager's measured skew. It is added to every date parsed
   * from a header.
   */
  long skew = -1;
  String url;
  byte[] data;
  String[] headerKeys;
  String[] headers;
  
  long lastModified;
  long lastAccessed;
  long recieved;
  
  long expires;
  long maxAge;
  
  /**
   * Keys are matched ignoring case. The first match wins, and a missing key gives null.
   */
  String findHeader(String f)
  {
    for(int i = 0; i < headers.length; i++)
      if(headerKeys[i].equalsIgnoreCase(f))
        return headers[i];
        
   return null;
  }
  
  String getURL()
  {
    return url;
  }
  
  byte[] getdata()
  {
    return data;
  }
  
  String[] getHeaderKeys(){  
    return headerKeys;
  }
  
  String[] getHeaders(){
    return headers;
  }
  
  long getLastModified(){
    return lastModified;
  }

  long getlastAccessed(){
    return  lastAccessed;
  }
  
  void setLastModified(long l){
    lastModified = l;
  }

  void setRecieved(long l)
  {
    recieved = l;
  }

  /**
   * Lifetime comes from maxAge, else from Expires minus Date, else from 10% of the time between
   * Last-Modified and receipt. For example, a document modified 50 hours before receipt stays
   * fresh until its age reaches 5 hours. With none of these the object is never fresh.
   */
  boolean isFresh()
  {
    long fresh = 0;
    boolean hasLifetime = false;

    if(maxAge != -1) 
    {
      fresh = maxAge;
      hasLifetime = true;
    }
    else if (findHeader("Expires") != null && 
             findHeader("Date") != null)
    {
                    fresh = getLongDateFromHeader("Expires") -    
                            getLongDateFromHeader("Date");
                    hasLifetime = true;
    }
    
    if (!hasLifetime)
    {    
      if (findHeader("Last-Modified") != null )
      {
        // The heuristic freshness lifetime is 10% of the time elapsed
        // since the last modification of the document.        
        long last_modified_time = getLongDateFromHeader("Last-Modified");        

        long time_elapsed = recieved - last_modified_time;
        if ( age() >= time_elapsed / 10 )
           return  false;
        else
           return  true;       
      }
      else
        return  false;
    }

    else
    {
      // Are we stale?            
      if ( fresh <= age () ) {
                 return false;
      }
      else
                 return true;
    }
  }
  
  private long age()
  {
      long server_response_time = getLongDateFromHeader("Date");  
      // without a Date the response counts as sent when it was received
      if (server_response_time == 0)
        server_response_time = recieved;
      
      // apparent age: the larger of the delay since the Date header and the Age header, which
      // counts seconds
      long apparent_age = Math.max(0, recieved - server_response_time) ;
      String age_header = findHeader("Age");
      try {
        if (age_header != null)
          apparent_age = Math.max (apparent_age, Long.parseLong(age_header.trim()) * 1000);
      } catch (NumberFormatException e) {
      }

      // time the object has been held since it was received
      long resident_time = System.currentTimeMillis () - recieved;

      // A fixed 4000 ms margin makes objects go stale slightly early.
      return resident_time  + apparent_age + 4000;
   }
  
  /**
   * Returns 0 when the header is missing or unparseable, and otherwise the parsed time plus skew.
   */
  private long getLongDateFromHeader(String key)
  {
    String dH = findHeader (key);
    Date d = null;
    long time = 0;
    if( dH != null )
    {
    d = Util.parseDate( dH );
    if(d != null)
        time = d.getTime() + skew;
    }

    return time;
  }
  
}
