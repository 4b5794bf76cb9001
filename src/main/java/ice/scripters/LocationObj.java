/*
 * Gives scripts a window's location. Each URL part is read fresh from
 * window.theView.getLocationURL(), and navigation goes through window.setLocation. toDynamicId
 * resolves member names into field ids (FIELD_MASK) or method ids (METHOD_MASK). The public hooks
 * read fields through the private getDynamicValue(int), accept writes only to href and pathname,
 * and run replace. Unknown names go to DynamicObject.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.net.URL;

public final class LocationObj extends DynamicObject {
	final WindowObj window;
	
	LocationObj(WindowObj window) {
		this.window = window;
	}
	
	private URL get_url() {
		return window.theView.getLocationURL();
	}
	
	/**
	 * With no location the hash is null; a URL without a fragment gives the empty string, and a
	 * fragment is returned without its '#'.
	 */
	private String getHash() {
		URL url=window.theView.getLocationURL();
		if (url==null) return null;
		String id=url.getRef();
		return (id==null)?"":id;
	}

	private int getPort() {
		URL url=window.theView.getLocationURL();
		if (url==null) return -1;
		return url.getPort();
	}

	/**
	 * The port is appended only when the URL names one explicitly, because URL.getPort() returns
	 * -1 otherwise. So host h with port 8080 gives "h:8080", and h with no port gives "h".
	 */
	private String getHost() {
		URL url=window.theView.getLocationURL();
		if (url==null) return null;
		String h=url.getHost();
		int port=url.getPort();
		if (port>0) h+=":"+port;
		return h;
	}

	private String getHostname() {
		URL url=window.theView.getLocationURL();
		if (url==null) return null;
		return url.getHost();
	}


	/**
	 * Unlike the other parts, a missing location reads as an empty string, so toString does not
	 * return null.
	 */
	private String getHref() {
		URL url=window.theView.getLocationURL();
		if (url==null) return "";
		return url.toString();
	}

	/**
	 * URL.getFile() includes the query, so the path is cut at the first '?'. For a file part
	 * /a/b?x=1 the pathname is /a/b, and getSearch gives ?x=1 with the '?' kept.
	 */
	private String getPathname() {
		URL url=window.theView.getLocationURL();
		if (url==null) return null;
		String file=url.getFile();
		int i=file.indexOf('?');
		if (i>=0) file=file.substring(0,i);
		return file;
	}
    
	/**
	 * The colon is added here, so an http URL gives "http:".
	 */
	private String getProtocol() {
		URL url=window.theView.getLocationURL();
		if (url==null) return null;
		return url.getProtocol()+":";
	}
    
	private String getSearch() {
		URL url=window.theView.getLocationURL();
		if (url==null) return null;
		String file=url.getFile();
		int i=file.indexOf('?');
		String s="";
		if (i>=0) s=file.substring(i);
		return s;
	}

      
	private void   setLocation(String theHref) {
		window.setLocation(theHref);
	}
	
	/**
	 * replace navigates the same way as assigning href does.
	 */
	public void replace(String url) {
		window.setLocation(url);		
	}
    public void reload() {
    }
	public String toString() {
		return getHref();
	}
	
	
	
    private static final int FieldOnly_hash = 1;
    private static final int FieldOnly_host = 2;
    private static final int FieldOnly_href = 3;
    private static final int FieldOnly_hostname = 4;
    private static final int FieldOnly_pathname = 5;
    private static final int FieldOnly_port = 6;
    private static final int FieldOnly_protocol = 7;
    private static final int FieldOnly_search = 8;
    private static final int Method_replace = 1; 
    private static final int Method_reload = 2; 
    
    /**
     * replace converts args[0] with denv.toStr and passes it to window.setLocation, and every
     * method name returns VOID_MARK.
     */
    public Object execDynamicMethod(String name, Object[] args, DynEnv denv) {
        int id = toDynamicId(name);
        if ((id & METHOD_MASK) != 0) {
            id = (id & ~METHOD_MASK);
            switch (id) {
                case Method_replace:
                    String theHref=denv.toStr(args[0]);
                    window.setLocation(theHref);
                    break;
                    
                case Method_reload:
            }
            return DynamicObject.VOID_MARK;
        }
        return super.execDynamicMethod(name, args, denv);
    }
    
    /**
     * Reading a method name yields a wrapped method value from denv; reading a field name computes
     * its current value from the URL.
     */
    public Object getDynamicValue(String name, DynEnv denv) {
        int id = toDynamicId(name);
        if ((id & METHOD_MASK) != 0) {
            return denv.wrapMethod(this, name);
        }
        else if ((id & FIELD_MASK) != 0) {
            return getDynamicValue((id & ~FIELD_MASK));
        }
        return super.getDynamicValue(name, denv);
    }
    
    /**
     * Assigning href or pathname passes the converted string to window.setLocation. Writes to any
     * other location field, or to a method name, return SETD_IGNORE.
     */
    public int setDynamicValue(String name, Object value, DynEnv denv) {
        int id = toDynamicId(name);
        if ((id & METHOD_MASK) != 0) {
            return SETD_IGNORE;
        }
        else if ((id & FIELD_MASK) != 0) {
            id = (id & ~FIELD_MASK);
            switch (id) {
                case FieldOnly_href:
                case FieldOnly_pathname:
                    String theHref=denv.toStr(value);
                    window.setLocation(theHref);
                    return SETD_OK;

                default:
                    return SETD_IGNORE;
            }
        }
        return super.setDynamicValue(name, value, denv);
    }
    
    
    private Object getDynamicValue(int id) {
        switch (id) {
            case FieldOnly_hash:
                return getHash();
                
            case FieldOnly_host:
                return getHost();
                
            case FieldOnly_href:
                return getHref();
            
            case FieldOnly_hostname:
                return getHostname();
            
            case FieldOnly_pathname:
                return getPathname();
                
            // A missing location (-1), a URL without an explicit port, or port 0 gives an empty
            // string instead of a number.
            case FieldOnly_port:
	            int p=getPort();
    	        return (p>0)?DynEnv.wrapInt(p):"";
                
            case FieldOnly_protocol:
            	return getProtocol();

            case FieldOnly_search:
            	return getSearch();
                
        }
        return null;
    }
    
    
    private int setDynamicValue(int id, Object value, DynEnv denv) {
        switch (id) {
            case FieldOnly_href:
            case FieldOnly_pathname:
                String theHref=denv.toStr(value);
                window.setLocation(theHref);
                return SETD_OK;

            default:
                return SETD_IGNORE;
        }
    }
    
    private Object execDynamicMethod(int id, Object[] args, DynEnv denv) {
        switch (id) {
            case Method_replace:
                String theHref=denv.toStr(args[0]);
                window.setLocation(theHref);
                break;
            case Method_reload:
        }
        return DynamicObject.VOID_MARK;
    }
    
    
    
    /**
     * The length and then one or two characters narrow the name to one candidate, which must then
     * equal the name exactly. Example: "host" has length 4 and charAt(1)='o', and charAt(0)='h'
     * picks host. "hose" follows the same path but fails the equals check and returns 0.
     */
    private static int toDynamicId(String name) {
        int id = 0;
        String mem = null;
        switch (name.length()) {
            case 4:
                switch (name.charAt(1)) {
                    case 'a':
                        mem = "hash";
                        id = FieldOnly_hash | FIELD_MASK;
                        break;

                    case 'o':
                        switch (name.charAt(0)) {
                            case 'h':
                                mem = "host";
                                id = FieldOnly_host | FIELD_MASK;
                               break;

                            case 'p':
                                mem = "port";
                                id = FieldOnly_port | FIELD_MASK;
                                break;

                        }
                        break;

                    case 'r':
                        mem = "href";
                        id = FieldOnly_href | FIELD_MASK;
                        break;

                }
                break;

            case 6:
                switch (name.charAt(0)) {
                    case 'r':
                        mem = "reload";
                        id = Method_reload | METHOD_MASK;
                        break;

                    case 's':
                        mem = "search";
                        id = FieldOnly_search | FIELD_MASK;
                        break;

                }
                break;

            case 7:
                    mem = "replace";
                    id = Method_replace | METHOD_MASK;
                    break;

            case 8:
                switch (name.charAt(1)) {
                    case 'a':
                        mem = "pathname";
                        id = FieldOnly_pathname | FIELD_MASK;
                        break;

                    case 'o':
                        mem = "hostname";
                        id = FieldOnly_hostname | FIELD_MASK;
                        break;

                    case 'r':
                        mem = "protocol";
                        id = FieldOnly_protocol | FIELD_MASK;
                        break;

                }
                break;

        }
        if (mem != null && mem.equals(name)) {
            return id;
        }
        return 0;
    }
}
