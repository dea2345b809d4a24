/*
 * Draws a scrollable list of 20-pixel rows taken from three vectors of FileListItem: recursive
 * directories, then directories, then files. A row index runs through the vectors in that order,
 * whatever order the items were added in. Selection is kept twice: as a flag on each item, which
 * drives the highlight, and as item texts in selectedItems, which drive isSelected and
 * getSelected.
 */
package zenbelia.filetransfer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

class FileListCanvas extends Canvas
{
	private Color background=Color.white;
	private Color foreground=Color.black;
	/**
	 * The highlight is drawn in the foreground colour and selected text in the background colour
	 * (fillColor), so a selected row shows inverted.
	 */
	private Color selectionColor=Color.black;
	private Color fillColor=Color.white;

	int visibleRows;
	int scrollOffset;
	Vector files;
	Vector directories;
	Vector recursiveDirectories;
	Vector selectedItems;
	Image directoryIcon;
	Image recursiveIcon;
	Image fileIcon;

	public int getItemCount()
	{
		return files.size()+directories.size()+recursiveDirectories.size();
	}

	public void deselectItem(int i)
	{
		String item = getItem(i).getText();
		getItem(i).deselect();
		if (selectedItems.contains(item))
			selectedItems.removeElement(item);
		repaint();
	}

	/**
	 * Only items created afterwards pick up the new fillColor, since each FileListItem copies its
	 * colours at construction.
	 */
	public void setBackground(Color c)
	{
		background=c;
		fillColor=c;
	}

	/**
	 * Counts the rows beyond what fits, keeping one row in reserve. Example: a height of 306 fits
	 * 306/20 = 15 rows, less 1 gives 14, so 20 items give a maximum scroll of 6.
	 */
	public int getMaxScroll()
	{
		return (getItemCount() - ((size().height/20) - 1));
	}

	public FileListCanvas(int rows, Image fileImage, Image dirImage, Image recursiveImage)
	{
		super();
		visibleRows=rows;
		scrollOffset = 0;
		directoryIcon=dirImage;
		recursiveIcon = recursiveImage;
		fileIcon=fileImage;
		files = new Vector();
		directories = new Vector();
		recursiveDirectories = new Vector();
		selectedItems = new Vector();
	}

	public void setScrollOffset(int i)
	{
		scrollOffset=i;
		repaint();
	}

	/**
	 * Skips scrollOffset rows counted across all three groups, then draws each remaining item at
	 * 20-pixel steps from y = 2, filling selected rows first. Rows past the bottom edge are still
	 * drawn and clipped.
	 */
	public void paint(Graphics g)
	{
		int rowOffset = scrollOffset;
		g.setColor(Color.lightGray);
		g.fill3DRect(0,0,size().width-1,size().height-1,false);
		g.setColor(background);
		g.fillRect(2,2,size().width-3,size().height-2);
		int rowY = 2;
		for (Enumeration e = recursiveDirectories.elements(); e.hasMoreElements();)
		{
			FileListItem f = (FileListItem)e.nextElement();
			if (rowOffset > 0)
			{
				rowOffset--;
			}
			else
			{
				if (f.isSelected())
				{
					g.setColor(selectionColor);
					g.fillRect(2,rowY,size().width-4,20);
				}
				f.drawItem(g,rowY);
				rowY += 20;
			}
		}

		for (Enumeration e = directories.elements(); e.hasMoreElements();)
		{
			FileListItem f = (FileListItem)e.nextElement();
			if (rowOffset > 0)
			{
				rowOffset--;
			}
			else
			{
				if (f.isSelected())
				{
					g.setColor(selectionColor);
					g.fillRect(2,rowY,size().width-4,20);
				}
				f.drawItem(g,rowY);
				rowY += 20;
			}
		}

		for (Enumeration e = files.elements(); e.hasMoreElements();)
		{
			FileListItem f = (FileListItem)e.nextElement();
			if (rowOffset > 0)
			{
				rowOffset--;
			}
			else
			{
				if (f.isSelected())
				{
					g.setColor(selectionColor);
					g.fillRect(2,rowY,size().width-4,20);
				}
				f.drawItem(g,rowY);
				rowY += 20;
			}
		}
		g.setColor(Color.lightGray);
		g.draw3DRect(0,0,size().width-1,size().height-1,false);
		g.setColor(Color.black);
		g.drawLine(1,1,size().width-3,1);
		g.drawLine(1,1,1,size().height-2);
		
		
	}

	public int getRowCount()
	{
		return files.size() + directories.size() + recursiveDirectories.size();
	}

	/**
	 * Every add clears the selected texts and resets the scroll, so a rebuilt list starts
	 * unselected and at the top.
	 */
	public void addFile(String f)
	{
		files.addElement(new FileListItem(fileIcon,f,false,foreground,fillColor));
		selectedItems.removeAllElements();
		scrollOffset = 0;
	}

	public void addRecursiveDirectory(String f)
	{
		recursiveDirectories.addElement(new FileListItem(recursiveIcon,f,false,foreground,fillColor));
		selectedItems.removeAllElements();
		scrollOffset = 0;
	}

	public void scrollDown()
	{
		scrollOffset++;
		repaint();
	}

	public void markSelected(int i)
	{
		selectedItems.addElement(getItem(i).getText());
		getItem(i).select();
		repaint();
	}

	/**
	 * Maps a flat index onto the three vectors. Example: with 2 recursive directories, 3
	 * directories and 4 files, index 6 maps to files[6-2-3] = files[1]. An index at or beyond
	 * getRowCount() throws from elementAt.
	 */
	public FileListItem getItem(int i)
	{
		FileListItem f;
		if (i < recursiveDirectories.size())
			f = (FileListItem)recursiveDirectories.elementAt(i);
		else if (i < (recursiveDirectories.size() + directories.size()))
			f = (FileListItem)directories.elementAt(i - recursiveDirectories.size());
		else
			f = (FileListItem)files.elementAt(i - recursiveDirectories.size() - directories.size());
		return f;
	}

	public void toggleItem(int i)
	{
		String item = getItem(i).getText();
		getItem(i).toggleSelection();
		if (selectedItems.contains(item))
			selectedItems.removeElement(item);
		else
			selectedItems.addElement(item);
		repaint();
	}

	public boolean isSelected(int i)
	{
		return selectedItems.contains(getItem(i).getText());
	}

	/**
	 * Uses the same threshold as getMaxScroll: more items than height/20 - 1.
	 */
	public boolean needsScrollbar()
	{
		if (getItemCount() <= (size().height/20) - 1)
			return false;
		return true;
	}

	public void addDirectory(String d)
	{
		directories.addElement(new FileListItem(directoryIcon,d,false,foreground,fillColor));
		selectedItems.removeAllElements();
		scrollOffset = 0;
	}

	/**
	 * 15 rows gives 15*20 + 6 = 306 pixels of height.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension(100,visibleRows*20 + 6);
	}

	/**
	 * Empties the rows and the selected texts.
	 */
	public void clear()
	{
		selectedItems.removeAllElements();
		files.removeAllElements();
		directories.removeAllElements();
		recursiveDirectories.removeAllElements();
		repaint();
	}

	/**
	 * A press selects or deselects the row under the pointer. Example: y = 45 with offset 3 hits
	 * row 45/20 + 3 = 5. Presses below the last row are ignored.
	 */
	public boolean handleEvent(Event e)
	{
		if (e.id == Event.MOUSE_DOWN)
		{
			if ((e.y/20)+scrollOffset < getRowCount())
				toggleItem((e.y/20)+scrollOffset);
		}
		return super.handleEvent(e);
	}

	/**
	 * Only items created afterwards use the new text colour.
	 */
	public void setForeground(Color c)
	{
		foreground = c;
		selectionColor = c;
	}

	public String[] getSelected()
	{
		String[] r = new String[selectedItems.size()];
		int j=0;
		for (Enumeration e=selectedItems.elements(); e.hasMoreElements();)
		{
			r[j]=(String)e.nextElement();
			j++;
		}
		return r;
	}

	/**
	 * Scrolling up stops at 0; scrollDown has no upper bound.
	 */
	public void scrollUp()
	{
		scrollOffset--;
		if (scrollOffset < 0)
			scrollOffset = 0;
		repaint();
	}
}
