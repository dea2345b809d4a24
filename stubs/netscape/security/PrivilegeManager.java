/*
 * Stand-in for the browser VM's privilege manager. The old browser asked the user before it
 * granted an applet a target such as UniversalFileAccess; here every request is granted.
 */
package netscape.security;

public class PrivilegeManager {
    public static void enablePrivilege(String target) throws ForbiddenTargetException {
    }
}
