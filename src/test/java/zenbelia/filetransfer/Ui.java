package zenbelia.filetransfer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/** Finds what the applets show on screen, the way a user sees it. */
class Ui {
    /** The newest showing window of a class, waiting up to five seconds for it. */
    static <T extends Window> T window(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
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
