package ice.storm;

/**
 * Describes a Pilot class known to a PilotFactory and the MIME types it is registered for.
 */
public class PilotInfo {

    String className;
    private String[] mimeTypes;

    PilotInfo(String className, String[] mimeTypes) {
	this.className = className;
	this.mimeTypes = mimeTypes;
    }

    public boolean isSupportedContentType(String mimeType) {
	for (int i = 0; i < mimeTypes.length; i++)
	    if (mimeTypes[i].equalsIgnoreCase(mimeType)) return true;
	return false;
    }
}
