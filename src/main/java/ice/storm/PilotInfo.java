package ice.storm;

/**
 * Describes a Pilot known to a PilotFactory by the MIME types it is registered for.
 */
public class PilotInfo {

    private String[] mimeTypes;

    PilotInfo(String[] mimeTypes) {
	this.mimeTypes = mimeTypes;
    }

    public boolean isSupportedContentType(String mimeType) {
	for (int i = 0; i < mimeTypes.length; i++)
	    if (mimeTypes[i].equalsIgnoreCase(mimeType)) return true;
	return false;
    }
}
