package zenbelia.filetransfer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Writes pages and works the applets' windows the way a user does. */
class Ui {
    /** Writes a page holding a form "f" and the applet with these name=value parameters. */
    static File page(File dir, String code, String... params) throws Exception {
        StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Set-Cookie\" content=\"session=abc\"></head><body>\n"
            + "<form name=\"f\"><input type=\"text\" name=\"title\" value=\"Gr\u00fc\u00dfe\">"
            + "<input type=\"checkbox\" name=\"notify\" value=\"yes\" checked><input type=\"checkbox\" name=\"off\" value=\"no\">"
            + "<select name=\"album\"><option value=\"a\">a</option><option value=\"b\" selected>b</option></select></form>\n"
            + "<iframe name=\"results\"></iframe>\n"
            + "<applet code=\"zenbelia.filetransfer." + code + "\" codebase=\"" + new File("web").getAbsolutePath() + "\" width=\"400\" height=\"300\">\n");
        for (String p : params) {
            int eq = p.indexOf('=');
            html.append("<param name=\"").append(p, 0, eq).append("\" value=\"").append(p.substring(eq + 1)).append("\">\n");
        }
        File page = new File(dir, "page" + System.nanoTime() + ".html");
        Files.write(page.toPath(), html.append("</applet></body></html>\n").toString().getBytes("UTF-8"));
        return page;
    }

    /** The newest showing window of a class, waiting for it. */
    static <T extends Window> T window(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Window[] all = Window.getWindows();
            for (int j = all.length - 1; j >= 0; j--) {
                if (type.isInstance(all[j]) && all[j].isShowing()) return type.cast(all[j]);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " is shown");
    }

    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }

    static <T extends Component> T child(Container root, Class<T> type) {
        return all(root, type).get(0);
    }

    /** The AWT button with this label. */
    static java.awt.Button button(Container root, String label) {
        for (java.awt.Button b : all(root, java.awt.Button.class)) if (b.getLabel().equals(label)) return b;
        throw new AssertionError("no button " + label);
    }

    /** Picks an item of a Choice as a user does, so the window hears of it. */
    static void choose(java.awt.Choice c, int index) {
        c.select(index);
        c.dispatchEvent(new java.awt.event.ItemEvent(c, java.awt.event.ItemEvent.ITEM_STATE_CHANGED,
                                                     c.getItem(index), java.awt.event.ItemEvent.SELECTED));
    }

    /** Enter pressed in a text field after typing this text. */
    static void type(java.awt.TextField f, String text) {
        f.setText(text);
        f.dispatchEvent(new java.awt.event.ActionEvent(f, java.awt.event.ActionEvent.ACTION_PERFORMED, text));
    }

    /** Types a path into the file name field of AWT's own file dialog and presses Enter, as a user does. */
    static void choosePath(java.awt.FileDialog dialog, String path) throws Exception {
        java.awt.EventQueue.invokeAndWait(() -> {
            List<java.awt.TextField> fields = all(dialog, java.awt.TextField.class);
            type(fields.get(fields.size() - 1), path);
        });
    }

    /** A field of a window, such as its upload button. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** field, for use inside a lambda. */
    static <T> T get(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A mouse click in the middle of a component on the screen. */
    static void click(Component c) throws Exception {
        click(c, c.getWidth() / 2, c.getHeight() / 2);
    }

    /** A mouse click at a point of a component. */
    static void click(Component c, int x, int y) throws Exception {
        Robot robot = new Robot();
        robot.waitForIdle();
        Point at = c.getLocationOnScreen();
        robot.mouseMove(at.x + x, at.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
    }

    /** The labels of the rows of the upload list. */
    static List<String> rows(Container root) {
        ItemList list = child(root, ItemList.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemTotal(); i++) rows.add(list.getItemAt(i).getLabel());
        return rows;
    }

    static void closeAll() {
        for (Window w : Window.getWindows()) w.dispose();
    }
}
