/*
 * Loads every button and list image once, at construction, from GIF files under the applet's code
 * base, and hands them out through getters. Each file name is appended to the code base string to
 * form a URL. Any failure gives a null image instead of an exception.
 */
package zenbelia.filetransfer;

import java.applet.Applet;
import java.awt.Image;
import java.net.URL;

/* IconSet loads the button and list images from the
      applet's code base.
*/

class IconSet {
    Applet applet;
    String codeBase;

    Image appIcon;
    Image folderIcon;
    Image uploadIcon;
    Image exitIcon;
    Image removeSelectIcon;
    Image removeAllIcon;
    Image cancelIcon;
    Image doneIcon;
    Image reverseSelectIcon;
    Image refreshIcon;
    Image fileIcon;
    Image dirIcon;
    Image recursiveDirIcon;

    public Image getFileIcon() {
        return fileIcon;
    }

    public IconSet(Applet applet) {
        this.applet = applet;
        // The code base is kept as a string and file names are appended with no separator added,
        // so a base ending in / gives <base>/icon.gif.
        codeBase = this.applet.getCodeBase().toString();

        appIcon = loadImage("icon.gif");
        folderIcon = loadImage("folder.gif");

        uploadIcon = loadImage("upload.gif");
        exitIcon = loadImage("exit.gif");
        removeSelectIcon = loadImage("removeSelect.gif");
        removeAllIcon = loadImage("removeAll.gif");
        reverseSelectIcon = loadImage("reverseSelect.gif");

        cancelIcon = loadImage("cancel.gif");
        doneIcon = loadImage("done.gif");

        refreshIcon = loadImage("refresh.gif");

        fileIcon = loadImage("file.gif");
        dirIcon = loadImage("dir.gif");
        recursiveDirIcon = loadImage("recdir.gif");
    }

    public Image getReverseSelectIcon() {
        return reverseSelectIcon;
    }

    public Image getRemoveSelectIcon() {
        return removeSelectIcon;
    }

    public Image getCancelIcon() {
        return cancelIcon;
    }

    public Image getRemoveAllIcon() {
        return removeAllIcon;
    }

    public Image getDoneIcon() {
        return doneIcon;
    }

    public Image getRecursiveDirIcon() {
        return recursiveDirIcon;
    }

    public Image loadImage(String filename) {
        try {
            // A malformed URL or any other exception returns null. Applet.getImage returns at once
            // without waiting for the image data.
            URL url = new URL(codeBase + filename);
            return applet.getImage(url);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public Image getUploadIcon() {
        return uploadIcon;
    }

    public Image getExitIcon() {
        return exitIcon;
    }

    public Image getRefreshIcon() {
        return refreshIcon;
    }

    public Image getAppIcon() {
        return appIcon;
    }

    public Image getDirIcon() {
        return dirIcon;
    }
}
