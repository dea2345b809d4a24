/*
 * Stand-in for the browser VM's refusal of a privilege target. The stand-in PrivilegeManager
 * grants every target, so nothing throws it; the applets catch it.
 */
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
    public ForbiddenTargetException(String target) {
        super(target);
    }
}
