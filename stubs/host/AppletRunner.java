/*
 * Stand-in for the browser's part. It loads a page, reads its <applet> tag (code, codebase,
 * width, height and <param>s), its forms and its named frames, gives the applet an AppletStub and AppletContext and
 * the page's script window (netscape.javascript.JSObject), puts it in a Frame and calls init() and
 * start(). Then the page script calls the applet's public methods, one call a line on standard
 * input, such as addFile("/tmp/a.txt") or getNumberOfFiles(), and each result is printed.
 * Where the browser would go (showDocument) is printed too. Like the old browser VM, it loads the
 * WinInet library (here the stand-in libwininet from java.library.path) for the applets' WinInet
 * transfer method. With --msvm it presents itself as that old VM on Windows (java.vendor
 * "Microsoft Corp.", os.name "Windows 98"), on which the applets choose WinInet themselves.
 *
 *   java --limit-modules java.se -Djava.library.path=target/native -cp ... host.AppletRunner [--msvm] page.html
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

public class AppletRunner implements AppletStub, AppletContext {
    private static final Pattern TAG = Pattern.compile("<(/?)(\\w+)([^>]*)>([^<]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");

    public final Applet applet;
    public final JSObject window = new JSObject("window");
    public final JSObject document = new JSObject("document");
    public final Frame frame;
    /** Every address the browser was sent to by showDocument, in order. */
    public final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> params = new HashMap<>();
    private final URL documentBase;
    private URL codeBase;

    public AppletRunner(File page) throws Exception {
        documentBase = page.getAbsoluteFile().toURI().toURL();
        codeBase = documentBase;
        window.put("window", window);
        window.put("top", window);
        window.put("document", document);
        document.put("cookie", "");
        Map<String, String> applet = null;
        JSObject form = null, select = null;
        List<JSObject> elements = null;
        int options = 0;
        String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        Matcher m = TAG.matcher(html);
        while (m.find()) {
            String tag = m.group(2).toLowerCase();
            Map<String, String> a = attributes(m.group(3));
            boolean end = m.group(1).length() > 0;
            if (tag.equals("applet") && !end) {
                applet = a;
            } else if (tag.equals("param") && applet != null) {
                params.put(a.get("name").toLowerCase(), a.get("value"));
            } else if (tag.equals("meta") && "set-cookie".equalsIgnoreCase(a.get("http-equiv"))) {
                document.put("cookie", a.get("content"));
            } else if ((tag.equals("iframe") || tag.equals("frame")) && !end) {
                JSObject frameWindow = new JSObject("window " + a.get("name"));
                frameWindow.put("document", new JSObject("document of " + a.get("name")));
                window.put(a.get("name"), frameWindow);
            } else if (tag.equals("form") && !end) {
                form = new JSObject("form " + a.get("name"));
                elements = new ArrayList<>();
                form.put("target", a.get("target"));
                document.put(a.get("name"), form);
            } else if (tag.equals("form") && form != null) {
                JSObject all = new JSObject("elements");
                for (int i = 0; i < elements.size(); i++) all.put(String.valueOf(i), elements.get(i));
                form.put("elements", all);
                form.put("length", Integer.valueOf(elements.size()));
                form = null;
            } else if (form != null && !end && (tag.equals("input") || tag.equals("textarea") || tag.equals("select"))) {
                JSObject e = new JSObject(tag + " " + a.get("name"));
                e.put("name", a.get("name"));
                String type = tag.equals("input") ? (a.containsKey("type") ? a.get("type").toLowerCase() : "text")
                        : tag.equals("select") ? (a.containsKey("multiple") ? "select-multiple" : "select-one") : tag;
                e.put("type", type);
                e.put("value", tag.equals("textarea") ? m.group(4) : a.containsKey("value") ? a.get("value") : "");
                e.put("checked", Boolean.valueOf(a.containsKey("checked")));
                if (tag.equals("select")) {
                    select = e;
                    options = 0;
                    select.put("options", new JSObject("options"));
                }
                elements.add(e);
            } else if (tag.equals("option") && select != null && !end) {
                JSObject o = new JSObject("option");
                o.put("value", a.containsKey("value") ? a.get("value") : m.group(4).trim());
                o.put("selected", Boolean.valueOf(a.containsKey("selected")));
                ((JSObject) select.getMember("options")).put(String.valueOf(options++), o);
                select.put("length", Integer.valueOf(options));
            } else if (tag.equals("select") && end) {
                select = null;
            }
        }
        if (applet == null) throw new IllegalArgumentException("no <applet> tag in " + page);
        if (applet.get("codebase") != null) {
            String base = applet.get("codebase");
            codeBase = new URL(documentBase, base.endsWith("/") ? base : base + "/");
        }
        String code = applet.get("code");
        if (code.endsWith(".class")) code = code.substring(0, code.length() - 6);
        this.applet = (Applet) Class.forName(code.replace('/', '.')).getDeclaredConstructor().newInstance();
        this.applet.setStub(this);
        JSObject.setWindow(this.applet, window);
        frame = new Frame(page.getName());
        frame.add(this.applet);
        frame.setLocation(640, 0);
        frame.setSize(Integer.parseInt(applet.getOrDefault("width", "400")),
                      Integer.parseInt(applet.getOrDefault("height", "300")));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }

    /** Loads the page and starts its applet as a browser does. */
    public static AppletRunner open(File page) throws Exception {
        return open(page, false);
    }

    public static AppletRunner open(File page, boolean microsoftVm) throws Exception {
        try {
            System.loadLibrary("wininet");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("no WinInet: " + e.getMessage());
        }
        AppletRunner runner = new AppletRunner(page);
        if (microsoftVm) {
            System.setProperty("java.vendor", "Microsoft Corp.");
            System.setProperty("os.name", "Windows 98");
        }
        runner.applet.init();
        runner.frame.setVisible(true);
        runner.applet.start();
        return runner;
    }

    /** Runs one page-script call such as addFile("/tmp/a", "b") on the applet. */
    public Object call(String line) throws Exception {
        Matcher m = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*;?\\s*").matcher(line);
        if (!m.matches()) throw new IllegalArgumentException("not a call: " + line);
        List<String> args = new ArrayList<>();
        Matcher a = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|[^,]+?)\\s*(?:,|$)").matcher(m.group(2));
        while (m.group(2).trim().length() > 0 && a.find() && a.group(1) != null) args.add(a.group(1));
        for (Method method : applet.getClass().getMethods()) {
            if (!method.getName().equals(m.group(1)) || method.getParameterCount() != args.size()) continue;
            Object[] values = new Object[args.size()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) values[i] = value(args.get(i), types[i]);
            return method.invoke(applet, values);
        }
        throw new NoSuchMethodException(m.group(1) + " with " + args.size() + " arguments");
    }

    private static Object value(String text, Class<?> type) {
        if (text.startsWith("\"") || text.startsWith("'")) {
            text = text.substring(1, text.length() - 1).replace("\\\\", "\u0000").replace("\\", "").replace("\u0000", "\\");
        }
        if (type == int.class) return Integer.valueOf(text);
        if (type == long.class) return Long.valueOf(text);
        if (type == boolean.class) return Boolean.valueOf(text);
        return text.equals("null") ? null : text;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put(m.group(1).toLowerCase(), v == null ? "" : v);
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        boolean microsoftVm = args[0].equals("--msvm");
        AppletRunner runner = open(new File(args[microsoftVm ? 1 : 0]), microsoftVm);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().length() == 0) continue;
            try {
                System.out.println("=> " + runner.call(line));
            } catch (Exception e) {
                Throwable t = e.getCause() != null ? e.getCause() : e;
                System.out.println("=> error: " + t);
            }
        }
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) {
        if (url == null) return;
        System.out.println("browser goes to: " + url + (target.equals("_self") ? "" : " in " + target));
        shown.add(String.valueOf(url));
    }
    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
