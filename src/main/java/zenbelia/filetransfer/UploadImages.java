/*
 * Loads every button and list icon once, from GIF files beside the applet's code, and hands them
 * out through getters. The constructor resolves each name against the code base with loadImage and
 * stores the result in its own field. UploadPanel reads these fields when building its buttons and
 * the file list.
 */
package zenbelia.filetransfer;

import java.applet.Applet;
import java.awt.Image;
import java.net.URL;

class UploadImages {
	Image iconImage;
	Image folderImage;
	Image uploadImage;
	Image exitImage;
	Image removeSelectImage;
	Image removeAllImage;
	Image cancelImage;
	Image doneImage;
	Image reverseSelectImage;
	Image refreshImage;
	Image fileImage;
	Image dirImage;
	Image recursiveDirImage;
	Applet applet;
	String codeBase;
	
	/**
	 * The code base is read once as a string, so loadImage can append file names to it.
	 */
	public UploadImages(Applet applet) {
		this.applet = applet;
		codeBase = this.applet.getCodeBase().toString();
		
		// Load images relative to the code base
		iconImage = loadImage ("icon.gif");
		folderImage = loadImage ("folder.gif");
		uploadImage = loadImage ("upload.gif");
		exitImage = loadImage ("exit.gif");
		removeSelectImage = loadImage ("removeSelect.gif");
		removeAllImage = loadImage ("removeAll.gif");
		reverseSelectImage = loadImage ("reverseSelect.gif");
		cancelImage = loadImage ("cancel.gif");
		doneImage = loadImage ("done.gif");
		refreshImage = loadImage ("refresh.gif");
		fileImage = loadImage ("file.gif");
		dirImage = loadImage ("dir.gif");
		recursiveDirImage = loadImage ("recdir.gif");
	}
	
	/**
	 * The URL is built by plain concatenation, so the code base must end with a separator. A
	 * malformed URL yields null rather than an exception, and getImage returns at once while
	 * loading continues in the background.
	 */
	public Image loadImage (String sImageFileName ) {
		try {
			URL url = new URL (codeBase + sImageFileName);				
			return applet.getImage (url);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public Image getUploadImage () {return uploadImage;}
	public Image getExitImage () {return exitImage;}
	public Image getReverseSelectImage () {return reverseSelectImage;}
	public Image getRemoveSelectImage () {return removeSelectImage;}
	public Image getRemoveAllImage () {return removeAllImage;}
	public Image getCancelImage () {return cancelImage;}
	public Image getDoneImage () {return doneImage;}
	public Image getRefreshImage () {return refreshImage;}
	public Image getIconImage () {return iconImage;}
	public Image getFileImage () {return fileImage;}
	public Image getDirImage () {return dirImage;}
	public Image getRecursiveDirImage () {return recursiveDirImage;}


}
