/*
 * Draws a clickable button on a Canvas showing an image with a text label, or text alone, and
 * turns a press-and-release into an ACTION_EVENT. paint places the image at one end and centres
 * the text in the remaining space, and getPreferredSize sizes the button from the same pieces.
 * Mouse events update the pressed flag, which chooses a raised or sunken 3D border.
 */
package zenbelia.filetransfer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionListener;

class ImageButton extends Canvas {
    private Image image;
    private String text;
    /**
     * textOnly is set by the text-only constructor, where image stays null; paint and
     * getPreferredSize skip the image whenever it is set.
     */
    private boolean textOnly = false, textHidden = false, pressed = false;

    private boolean imageLeft = true;
    private Color backgroundColor = Color.lightGray;
    private Color foregroundColor = Color.black;

    private ActionListener l = null;

    /**
     * Colours are kept in fields that paint uses; the Component's own colours are left unchanged.
     */
    public void setBackground(Color c) {
        backgroundColor = c;
    }

    public ImageButton(String s) {
        text = s;
        textOnly = true;
    }

    public ImageButton(Image image, String text) {
        this.image = image;
        this.text = text;

        // Blocks until the image has loaded, so paint and getPreferredSize see its real width and
        // height; load errors are ignored.
        MediaTracker tracker = new MediaTracker(this);
        try {
            tracker.addImage(this.image, 0);
            tracker.waitForAll();
        }
        catch (Exception e) {
        }

    }

    public void paint(Graphics g) {

        int startt = 2;
        // startt and endt bound the text area: 2 pixels in from each side, narrowed by the image
        // width on whichever side the image sits. For a 100-pixel button with a 16-pixel image on
        // the left, startt is 18, endt is 98 and the text centres at 58.
        int endt = size().width - 2;

        g.setColor(backgroundColor);

        g.fill3DRect(0, 0, size().width - 1, size().height - 1, !pressed);
        if (!textOnly) {
            int y = size().height / 2 - image.getHeight(this) / 2;
            int x;
            if (!textHidden) {
                if (imageLeft) {
                    x = 4;
                    startt += image.getWidth(this);
                }
                else {
                    x = size().width - 4 - image.getWidth(this);
                    endt = endt - (image.getWidth(this) + 2);
                }
            }
            else {
                x = size().width / 2 - image.getWidth(this) / 2;
            }
            g.drawImage(image, x, y, this);
        }

        if (!textHidden) {
            int center = (endt + startt) / 2;
            int left = center - getFontMetrics(getFont()).stringWidth(text) / 2;
            // Places the baseline half a font height below the vertical centre, less 2, so the
            // text sits roughly centred.
            int baseline = size().height / 2 + getFontMetrics(getFont()).getHeight() / 2 - 2;
            g.setColor(foregroundColor);
            g.drawString(text, left, baseline);
        }

    }

    public Dimension minimumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        int size = 0;
        int height = 0;

        if (!textOnly) {
            size += image.getWidth(this);

            // Height is the larger of 25 and image height plus 7, and width adds text width plus
            // 20. A 16x16 image with 40-pixel text gives 76 by 25.
            height += Math.max(25, image.getHeight(this) + 7);
        }
        else {

            height += (getFontMetrics(getFont()).getHeight() + 10);
        }

        if (!textHidden)
            size += getFontMetrics(getFont()).stringWidth(text) + 20;

        return new Dimension(size, height);

    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void alignImageRight() {
        imageLeft = false;
    }

    public boolean handleEvent(Event event) {
        switch (event.id) {
            case Event.MOUSE_DOWN:
                pressed = true;
                repaint(); // as image may need to change, or at least shift.
                return true;

            case Event.MOUSE_UP:
                if (pressed) {
                    pressed = false;

                    // Release repaints directly through getGraphics instead of repaint, then
                    // delivers an ACTION_EVENT with this button as target. The enclosing
                    // containers receive it through the AWT event chain and match on that target.
                    Graphics g = getGraphics();
                    paint(g); // repaint here rather than always
                    // as repaints redraw flickers a bit
                    g.dispose();

                    Event buttonEvent = new Event(this, Event.ACTION_EVENT, null);
                    deliverEvent(buttonEvent);
                }
                return true;
            case Event.MOUSE_EXIT:
            case Event.MOUSE_DRAG:
                // Leaving or dragging clears the press, so a later release outside fires no
                // action.
                pressed = false;
                repaint();
                return true;
        }
        return super.handleEvent(event);
    }

    public void setForeground(Color c) {
        foregroundColor = c;
    }
}
