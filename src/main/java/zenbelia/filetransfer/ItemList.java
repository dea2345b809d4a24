/*
 * Draws the queued paths as a column of 20-pixel rows on one canvas, kept in three groups:
 * recursive directories, then plain directories, then files. One scrollOffset counts rows to skip
 * across all three groups in that order. getItemAt maps a global row index the same way, so
 * painting, clicks and selection agree on row numbers. Selection is held twice: each ListRow's
 * flag drives the highlight, while selectedPaths holds the selected labels for isRowSelected and
 * getSelectedPaths.
 */
package zenbelia.filetransfer;

class ItemList extends java.awt.Canvas
{
	private java.awt.Color backgroundColor = java.awt.Color.white;
	private java.awt.Color textColor = java.awt.Color.black;
	private java.awt.Color highlightColor = java.awt.Color.black;
	private java.awt.Color rowBackground = java.awt.Color.white;
	/**
	 * Used only for the preferred size. The number of rows that actually fit comes from the
	 * current height.
	 */
	int visibleRowCount;
	int scrollOffset;
	java.util.Vector fileItems;
	java.util.Vector dirItems;
	java.util.Vector recursiveItems;
	java.util.Vector selectedPaths;
	java.awt.Image directoryIcon;
        java.awt.Image recursiveIcon;
	java.awt.Image fileIcon;
		
	public ItemList(int rowsToDisplay, java.awt.Image fileIcon, java.awt.Image dirIcon, java.awt.Image recursiveIcon)
	{
		visibleRowCount = rowsToDisplay;
		scrollOffset = 0;
		directoryIcon = dirIcon;
                this.recursiveIcon = recursiveIcon;
		this.fileIcon = fileIcon;
		fileItems = new java.util.Vector();
		dirItems = new java.util.Vector();
                recursiveItems = new java.util.Vector();
		selectedPaths = new java.util.Vector();
	}
	public java.awt.Dimension getPreferredSize()
	{
		// For example, 15 rows give a preferred height of 15 * 20 + 6 = 306 pixels.
		return new java.awt.Dimension(100, ((visibleRowCount * 20) + 6));
	}
	public int getItemCount()
	{
            return fileItems.size() + dirItems.size() + recursiveItems.size();  
	}
	public boolean needsScrolling()
	{
		// Rows that fit are the height divided by 20, minus one. At 306 pixels that is 15 - 1 =
		// 14, so a fifteenth item needs scrolling.
		if(getItemCount() <= (size().height / 20) - 1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	public int getHiddenRowCount()
	{
		// At 306 pixels with 20 items, this gives 20 - 14 = 6 hidden rows. The result is zero or
		// negative whenever needsScrolling is false.
		return (getItemCount() - ((size().height / 20) - 1));
	}
	public void scrollDown()
	{
		// There is no upper bound here, while scrollUp stops at 0.
		scrollOffset++;
		repaint();
	}
	public void scrollUp()
	{
		scrollOffset--;
		if(scrollOffset < 0)
		{
			scrollOffset = 0;
		}
		repaint();
	}
	public void setScrollOffset(int offset)
	{
		// The offset is taken as given, with no bounds check.
		scrollOffset = offset;
		repaint();
	}
    /**
     * Draws a sunken frame, then draws rows from y = 2 downward. offset is shared across the three
     * loops: offset 3 with 2 recursive items skips both of them and the first directory. A
     * selected row is filled with the highlight colour before the row draws its icon and text on
     * top.
     */
    public void paint(java.awt.Graphics g)
	{
		int offset;
		int y;
		java.util.Enumeration e;
                ListRow r;
                
                r = null;
		
		offset = scrollOffset;
        g.setColor(java.awt.Color.lightGray);
        g.fill3DRect(0, 0, size().width - 1, size().height - 1, false);
        g.setColor(backgroundColor);
        g.fillRect(2, 2, size().width - 3, size().height - 2);
			
		y = 2;
                e = recursiveItems.elements();
                while(e.hasMoreElements())
                {
                    r = (ListRow)e.nextElement();
                    if(offset > 0)
                    {
                        offset--;
                    }
                    else
                    {
                        if(r.isSelected())
                        {
                                g.setColor(highlightColor);
                                g.fillRect(2, y, size().width - 4, 20);
                        }
			r.drawRow(g, y);
                        y += 20;
                    }    
                }
                e = null;
                r = null;
  
		e = dirItems.elements();
		while(e.hasMoreElements())
		{
			r = (ListRow)e.nextElement();
			if(offset > 0)
			{
				offset--;
			}
			else
			{
				if(r.isSelected())
				{
					g.setColor(highlightColor);
					g.fillRect(2, y, size().width - 4, 20);
				}
				r.drawRow(g, y);
				y += 20;
			}
		}
		e = null;
		r = null;
		
		e = fileItems.elements();
		while(e.hasMoreElements())
		{
			r = (ListRow)e.nextElement();
			if(offset > 0)
			{
				offset--;
			}
			else
			{
				if(r.isSelected())
				{
					g.setColor(highlightColor);
					g.fillRect(2, y, size().width - 4, 20);
				}
				r.drawRow(g, y);
				y += 20;
			}
		}
		e = null;
		r = null;
			
        g.setColor(java.awt.Color.lightGray);
        g.draw3DRect(0, 0, size().width - 1, size().height - 1, false);
        g.setColor(java.awt.Color.black);
        g.drawLine(1, 1, size().width - 3, 1);
        g.drawLine(1, 1, 1, size().height - 2);
        g = null;
        r = null;
	}
	/**
	 * The same colour fills the canvas and becomes the selected-text colour given to rows created
	 * afterwards.
	 */
	public void setBackground(java.awt.Color c)
    {
		backgroundColor = c;
		rowBackground = c;
    }
    /**
     * Text and highlight share one colour, so a selected row appears inverted: filled with the
     * foreground colour and labelled in the background colour. Existing rows keep the colours they
     * were created with.
     */
    public void setForeground(java.awt.Color c)
    {
		textColor = c;
		highlightColor = c;
    }
    /**
     * Empties the rows and selectedPaths.
     */
    public void clearItems()
	{
		selectedPaths.removeAllElements();
		fileItems.removeAllElements();
		dirItems.removeAllElements();
                recursiveItems.removeAllElements();
		repaint();	
	}
    public int getItemTotal()
    {
        return fileItems.size() + dirItems.size() + recursiveItems.size();
    }
	/**
	 * Index 0 is the first recursive item. For example, with 2 recursive and 3 directory items,
	 * index 4 is dirItems[2] and index 6 is fileItems[1].
	 */
	public ListRow getItemAt(int index)
	{
            if(index < recursiveItems.size())
            {
 		 return (ListRow)recursiveItems.elementAt(index);
            }  
            if(index < recursiveItems.size() + dirItems.size())
            {
                return (ListRow)dirItems.elementAt(index - recursiveItems.size());
            }
            else
            {
		return (ListRow)fileItems.elementAt(index - recursiveItems.size() - dirItems.size());
            }
	}
	public void selectRow(int index)
	{
		// The label is appended even if it is already present. deselectRow removes one copy per
		// call.
		selectedPaths.addElement(getItemAt(index).getLabel());
		getItemAt(index).select();
		repaint();
	}		
	public void deselectRow(int index)
	{
		String item = getItemAt(index).getLabel();
		getItemAt(index).deselect();
		if(selectedPaths.contains(item))
		{
			selectedPaths.removeElement(item);
		}
		item = null;
		repaint();
	}
	public void toggleRow(int index)
	{
		String item = getItemAt(index).getLabel();
		getItemAt(index).toggle();
		if(selectedPaths.contains(item))
		{
			selectedPaths.removeElement(item);
		}
		else
		{
			selectedPaths.addElement(item);
		}
		item = null;
		repaint();		
	}
	public boolean isRowSelected(int index)
	{
            // Answers by label, so rows with equal labels in different groups report the same
            // state.
            return selectedPaths.contains(getItemAt(index).getLabel());
	}		
	public String[] getSelectedPaths()
	{
		String[] paths = new String[selectedPaths.size()];
		java.util.Enumeration e = selectedPaths.elements();
		int i = 0;
		while(e.hasMoreElements())
		{
			paths[i] = (String)e.nextElement();
			i++;
		}
		return paths;
	}
        public void addRecursiveItem(String path)
        {
            recursiveItems.addElement(new ListRow(recursiveIcon, path, false, textColor, rowBackground));
            // Every addition clears selectedPaths and scrolls back to the top, and new rows start
            // deselected, so a rebuilt list shows no selection.
            selectedPaths.removeAllElements();
            scrollOffset = 0; 
        }
        public void addDirectoryItem(String path)
        {
            dirItems.addElement(new ListRow(directoryIcon, path, false, textColor, rowBackground));
            selectedPaths.removeAllElements();
            scrollOffset = 0; 
        }
        public void addFileItem(String path)
        {
            fileItems.addElement(new ListRow(fileIcon, path, false, textColor, rowBackground));
            selectedPaths.removeAllElements();
            scrollOffset = 0;
        }
	public boolean handleEvent(java.awt.Event evt)
	{
		// Maps a click to a row as y / 20 plus the scroll offset. For example, y = 45 with offset
		// 3 toggles row 5. Clicks below the last row are ignored.
		if(evt.id == java.awt.Event.MOUSE_DOWN
				&& ((evt.y / 20) + scrollOffset) < getItemTotal())
		{
			toggleRow((evt.y / 20) + scrollOffset);				
		}
		return super.handleEvent(evt);
	}
}
