package ice.storm;

/**
 * Creates the Scripter for a script language name.
 */
public interface ScripterFactory {

    /**
     * Returns one shared ScripterInfo for all the names of a Scripter, or null for an unknown
     * name.
     */
    public ScripterInfo getScripterInfo(String name);

    public Scripter createScripter(String name);
}
