package ice.pilots.html4;

/**
 * What CSSLex reports while it reads CSS text. Each report is empty here; a builder takes the
 * ones it needs.
 */
abstract class CSSLexCallback {

    /**
     * An @import with its url and its media ("" for all).
     */
    void importRule(String href, String media) {
    }

    /**
     * An @media with its media; the rule sets up to endMedia are inside it.
     */
    void startMedia(String media) {
    }

    void endMedia() {
    }

    /**
     * A rule set with its selector text; its declarations follow, up to endStyleRule.
     */
    void startStyleRule(String selector) {
    }

    /**
     * One declaration: its name and value are spans of buf, the value without "!important".
     */
    void declaration(char[] buf, int nameOff, int nameLen, int valueOff, int valueLen,
          boolean important) {
    }

    void endStyleRule() {
    }
}
