package ice.storm;

import java.util.Enumeration;

/**
 * Creates the Pilot for a MIME type.
 */
public interface PilotFactory {

    /**
     * Returns the PilotInfo of every Pilot the factory knows.
     */
    public Enumeration getAllPilotInfos();

    /**
     * Returns true when the current Pilot can show content of the loader's type, or of mimeType
     * when the loader is null.
     */
    public boolean isContentTypeSupported(Pilot current, ContentLoader loader, String mimeType);

    public Pilot createPilot(String mimeType);

    public Pilot createPilot(ContentLoader loader);
}
