/*
 * Draws a button on a Canvas: a 3D rectangle, an optional icon at the left or right edge, and a
 * centered label, sized to fit both. Mouse events drive a pressed flag that sinks the border. A
 * release while still pressed posts an ACTION_EVENT to the parent, which UploadPanel matches by
 * target.
 */
package zenbelia.filetransfer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * An ImageButton is an AWT Canvas containing a small icon and a text label.
 * When pressed, it behaves like an AWT Button.
*/

class ImageButton extends Canvas {

	private Image image;
	private String label;
	private boolean labelOnly = false;
	private boolean hideLabel = false;
	/**
	 * True from mouse-down until release, drag or exit; paint uses it to choose a sunken border.
	 */
	private boolean pressed = false;
	private boolean imageOnLeft = true;
	private Color background = Color.lightGray;
	private Color foreground = Color.black;
	
	// The preferred width is just large enough
	// to accommodate the image and the text.
	
	public ImageButton (String label) {
		this.label = label;
		this.labelOnly = true;
	}
	
	public ImageButton (Image image, String label) {
		this.image = image;
		this.label = label;
		
		// Waiting on the MediaTracker makes the image's width and height known before
		// getPreferredSize and paint use them; any failure is ignored.
		MediaTracker mt = new MediaTracker (this);
		try {
			mt.addImage (this.image, 0);
			mt.waitForAll();
		}
		catch (Exception e) {}
	}
	
	/**
	 * An image button is the image width wide and max(25, image height + 7) tall; a label-only one
	 * is font height + 10 tall. The label adds its width + 20. A 16x16 icon with a 50-pixel label
	 * gives 86 by 25.
	 */
	public Dimension getPreferredSize () {
	
		int w = 0, h = 0;
		if (! labelOnly) {
			w += (this.image.getWidth(this));
			h += Math.max (25,this.image.getHeight (this)+7);
		}
		else {
			h += getFontMetrics(getFont()).getHeight()+ 10;
		}
			
		if (! hideLabel) {
			w += getFontMetrics(getFont()).stringWidth(label) + 20;
		}

		return new Dimension (w, h);
	}
	
	public Dimension getMinimumSize () {return getPreferredSize();}
	public Dimension minimumSize () {return getPreferredSize();}
	
	public void alignImageRight () {imageOnLeft = false;}

	/**
	 * These only store the colors that paint uses; the Canvas's own colors are left unchanged.
	 */
	public void setBackground (Color c) {background = c;}
	public void setForeground (Color c) {foreground = c;}

	// Draw a 3D border, the image at the left or right edge
	// and the label centered in the remaining area.

	public void paint (Graphics g) {
	
		int textLeft = 2;
		int textRight = size().width-2;

		// Draw rectangular border.
		g.setColor (background);
		g.fill3DRect (0, 0, size().width-1, size().height-1, !pressed);
		
		// Draw image.
		if (! labelOnly) {
			int y = size().height/2 - image.getHeight(this)/2;
			if (!hideLabel) {
				int x;
				if (imageOnLeft){
					x = 4;
					// Example: width 86, a 16-pixel icon on the left and a 50-pixel label give
					// textLeft 18 and textRight 84, so textX is 51 - 25 = 26.
					textLeft += image.getWidth (this);
				}
				else {
					x = size().width - 4 - image.getWidth(this);
					textRight -= ((image.getWidth (this))+2);
				}
				g.drawImage(image, x, y, this); 
			}
			else {
				g.drawImage(image, size().width/2-image.getWidth(this)/2, y, this);
			}
		}

		// Center label in remaining area between the border and image.		
		if (! hideLabel) {
			int textX = ((textLeft+textRight)/2)-getFontMetrics(getFont()).stringWidth(label)/2;
			int textY = size().height/2+ getFontMetrics(getFont()).getHeight()/2 - 2;
	
			g.setColor (foreground);
			g.drawString(label, textX, textY);
		}
	}
	
	public boolean handleEvent (Event evt) {
		switch (evt.id) {
			case Event.MOUSE_DOWN:
				pressed = true;
				repaint();
				return true;
			case Event.MOUSE_UP:
				if (this.pressed) {
					pressed = false;
					// Painting directly shows the raised border before the action is handled.
					Graphics g = getGraphics();
					paint (g);
					g.dispose();
					Event newEvent = new Event (this, Event.ACTION_EVENT, null);
					// deliverEvent passes the new event up to the container's handleEvent, with
					// this button as its target.
					deliverEvent (newEvent);
				}
				return true;
			case Event.MOUSE_DRAG:
			// Dragging or leaving cancels the press, so a later release posts no action.
			case Event.MOUSE_EXIT:
				pressed = false;
				repaint();
				return true;
		}
		return super.handleEvent (evt);
	}

}
