package ice.storm;

/**
 * Describes a Scripter class known to a ScripterFactory. The factory hands out one instance per
 * Scripter, so StormBase can key its Scripters on it.
 */
public class ScripterInfo {

    String className;

    ScripterInfo(String className) {
	this.className = className;
    }
}
