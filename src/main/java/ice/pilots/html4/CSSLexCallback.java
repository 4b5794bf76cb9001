package ice.pilots.html4;

/**
 * What CSSLex reports to.
 */
interface CSSLexCallback {
}
