package ice.storm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The default Pilot and Scripter factory. Each Pilot family has its class
 * ice.pilots.&lt;family&gt;.ThePilot, created by name. A family whose class is not there counts
 * as absent, and its types go to the not-supported Pilot, as does every type no family claims.
 */
public class DynamicFactory implements PilotFactory, ScripterFactory {

    private static final String NOT_SUPPORTED = "notsupported";

    private static final String[][] FAMILIES = {
	{ "text", "text/plain" },
	{ "html4", "text/html" },
	{ "image", "image/gif", "image/jpeg", "image/jpg", "image/pjpeg", "image/png",
	  "image/x-xbitmap" },
	{ NOT_SUPPORTED, "application/disabled" },
    };

    private static final ScripterInfo JAVASCRIPT =
	new ScripterInfo("ice.scripters.js.TheScripter");

    public DynamicFactory() {
    }

    /**
     * The type without its parameters, in lower case.
     */
    static String baseType(String mimeType) {
	if (mimeType == null) return "";
	int semicolon = mimeType.indexOf(';');
	if (semicolon >= 0) mimeType = mimeType.substring(0, semicolon);
	return mimeType.trim().toLowerCase();
    }

    private static Class pilotClass(String family) {
	try {
	    return Class.forName("ice.pilots." + family + ".ThePilot");
	} catch (Throwable e) {
	    return null;
	}
    }

    /**
     * The class of the Pilot for the type: the family's, or the not-supported one.
     */
    private static Class pilotClassFor(String mimeType) {
	String type = baseType(mimeType);
	for (int i = 0; i < FAMILIES.length; i++)
	    for (int j = 1; j < FAMILIES[i].length; j++)
		if (FAMILIES[i][j].equals(type)) {
		    Class c = pilotClass(FAMILIES[i][0]);
		    if (c != null) return c;
		}
	return pilotClass(NOT_SUPPORTED);
    }

    public Enumeration getAllPilotInfos() {
	Vector infos = new Vector();
	for (int i = 0; i < FAMILIES.length; i++) {
	    String[] types = new String[FAMILIES[i].length - 1];
	    System.arraycopy(FAMILIES[i], 1, types, 0, types.length);
	    if (pilotClass(FAMILIES[i][0]) != null) infos.addElement(new PilotInfo(types));
	}
	return infos.elements();
    }

    public boolean isContentTypeSupported(Pilot current, ContentLoader loader, String mimeType) {
	if (loader != null) mimeType = loader.getContentType();
	return current.getClass() == pilotClassFor(mimeType);
    }

    public Pilot createPilot(String mimeType) {
	try {
	    return (Pilot) pilotClassFor(mimeType).newInstance();
	} catch (Throwable e) {
	    return null;
	}
    }

    public Pilot createPilot(ContentLoader loader) {
	return createPilot(loader.getContentType());
    }

    public ScripterInfo getScripterInfo(String name) {
	String n = name.toLowerCase();
	if (n.startsWith("text/")) n = n.substring(5);
	if (n.startsWith("javascript") || n.startsWith("ecmascript")) return JAVASCRIPT;
	return null;
    }

    public Scripter createScripter(String name) {
	ScripterInfo info = getScripterInfo(name);
	if (info == null) return null;
	try {
	    return (Scripter) Class.forName(info.className).newInstance();
	} catch (Throwable e) {
	    return null;
	}
    }
}
