/*
 * Stand-in for the browser's script error: thrown when a page has no script window for an applet.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
    public JSException(String message) {
        super(message);
    }
}
