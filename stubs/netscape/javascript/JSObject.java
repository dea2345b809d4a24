/*
 * Stand-in for the browser's script window (netscape.javascript.JSObject). One object stands for
 * the window, its document, a form, a form element or an option; each holds its members by name.
 * The runner builds the window from the page it loads. What the applets ask of the page (eval,
 * call, setting a member) is printed, so a run shows it. A document keeps the text written into it
 * and merges a set cookie into its cookie string, as a browser does.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSObject {
    private static final Map<Applet, JSObject> windows = new HashMap<>();
    private final String name;
    private final Map<String, Object> members = new LinkedHashMap<>();
    private final StringBuilder written = new StringBuilder();

    public JSObject(String name) {
        this.name = name;
    }

    /** The runner gives each applet the window of its page. */
    public static synchronized void setWindow(Applet applet, JSObject window) {
        windows.put(applet, window);
    }

    public static synchronized JSObject getWindow(Applet applet) {
        JSObject window = windows.get(applet);
        if (window == null) throw new JSException("no script window for this applet");
        return window;
    }

    public synchronized Object getMember(String member) {
        return members.get(member);
    }

    public synchronized void setMember(String member, Object value) {
        System.out.println("page: " + name + "." + member + " = " + value);
        if (member.equals("cookie") && members.get("cookie") instanceof String && value != null) {
            value = mergeCookie((String) members.get("cookie"), value.toString());
        }
        members.put(member, value);
    }

    /** The runner lays out the page with this; it prints nothing. */
    public synchronized void put(String member, Object value) {
        members.put(member, value);
    }

    /** Document text written by document.write since the last document.open. */
    public synchronized String getWritten() {
        return written.toString();
    }

    /** Evaluates an assignment "a.b = value" or reads the member a path names. */
    public synchronized Object eval(String script) {
        System.out.println("page eval: " + script);
        int eq = script.indexOf('=');
        if (eq > 0 && script.charAt(eq + 1) != '=') {
            String path = script.substring(0, eq).trim();
            Object value = literal(script.substring(eq + 1).trim());
            int dot = path.lastIndexOf('.');
            JSObject owner = dot < 0 ? this : (JSObject) lookup(path.substring(0, dot));
            if (owner != null) owner.setMember(path.substring(dot + 1), value);
            return value;
        }
        return lookup(script.trim());
    }

    public synchronized Object call(String method, Object[] args) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; args != null && i < args.length; i++) {
            list.append(i > 0 ? ", " : "").append(args[i]);
        }
        System.out.println("page call: " + name + "." + method + "(" + list + ")");
        if (method.equals("open")) {
            written.setLength(0);
        } else if (method.equals("write") && args != null) {
            for (Object a : args) written.append(a);
        }
        Object function = members.get(method);
        if (function instanceof Runnable) ((Runnable) function).run();
        return null;
    }

    private Object lookup(String path) {
        Object at = this;
        for (String part : path.split("\\.")) {
            if (!(at instanceof JSObject)) return null;
            at = ((JSObject) at).members.get(part);
        }
        return at;
    }

    private static Object literal(String text) {
        if (text.endsWith(";")) text = text.substring(0, text.length() - 1).trim();
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        if (text.length() > 1 && (text.charAt(0) == '"' || text.charAt(0) == '\'')) {
            return text.substring(1, text.length() - 1);
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static String mergeCookie(String cookies, String set) {
        String pair = set.split(";")[0].trim();
        String key = pair.split("=")[0] + "=";
        StringBuilder out = new StringBuilder();
        for (String c : cookies.split(";")) {
            c = c.trim();
            if (c.length() > 0 && !c.startsWith(key)) out.append(out.length() > 0 ? "; " : "").append(c);
        }
        return out.append(out.length() > 0 ? "; " : "").append(pair).toString();
    }

    public String toString() {
        return "[object " + name + "]";
    }
}
