/*
 * Holds one row of the file list: an icon, a text and a selected flag, with separate text colours
 * for the normal and selected state. FileListCanvas calls drawItem with its own Graphics and a row
 * offset, so each item paints within a 20-pixel band.
 */
package zenbelia.filetransfer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

class FileListItem extends Canvas
{
	private Image icon;
	private String text;
	boolean selected=false;
	private Color textColor = Color.black;
	private Color selectedTextColor = Color.white;

	public void select()
	{
		selected = true;
		repaint();
	}

	public FileListItem(Image image, String t, boolean selection, Color c, Color c2)
	{
		super();
		text=t;
		icon=image;
		textColor = c;
		selectedTextColor = c2;

		// Waits until the icon is loaded so its width is known when the text is placed. Load
		// errors and interrupts are ignored.
		MediaTracker tracker = new MediaTracker(this);
		try
		{
			tracker.addImage(icon,0);
			tracker.waitForAll();
		}
		catch (Exception e)
		{
		}
	}

	public void paint(Graphics g)
	{
		drawItem(g,0);
	}

	public void drawItem(Graphics g, int rowY)
	{
		g.drawImage(icon,4,1+rowY,this);
		// Puts the text baseline at half the 20-pixel row plus half the font height, less 2.
		// Example: a font height of 16 gives 10 + 8 - 2 = 16 below the row top.
		int heightOffset = (20)/2 + g.getFontMetrics(g.getFont()).getHeight()/2 -2;
		if (selected)
			g.setColor(selectedTextColor);
		else
			g.setColor(textColor);
		// The text starts 7 pixels right of the icon's width; the icon itself sits at x = 4.
		g.drawString(text,icon.getWidth(this)+7,heightOffset+rowY);
	}

	public boolean isSelected()
	{
		return selected;
	}

	public String getText()
	{
		return text;
	}

	public void toggleSelection()
	{
		selected = !selected;
		repaint();
	}

	public void deselect()
	{
		selected = false;
		repaint();
	}

	public boolean handleEvent(Event e)
	{
		switch (e.id)
		{
			// A mouse release is passed on as an action event with this item as its target.
			case Event.MOUSE_UP:
				deliverEvent(new Event(this,Event.ACTION_EVENT,null));
				break;
		}
		return super.handleEvent(e);
	}
}
