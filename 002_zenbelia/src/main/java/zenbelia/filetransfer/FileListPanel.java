/*
 * Pairs a FileListCanvas with a vertical Scrollbar and passes list operations to the canvas. Every
 * add also updates the scrollbar range. Colour setters and the preferred size are overridden to
 * apply to the canvas, so the panel itself keeps its defaults.
 */
package zenbelia.filetransfer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;

class FileListPanel extends Panel
{
	private FileListCanvas list;
	private Scrollbar scrollbar;

	public void deselectItem(int i)
	{
		list.deselectItem(i);
	}

	public void setBackground(Color c)
	{
		list.setBackground(c);
	}

	public FileListPanel(int rows, Image fileIcon, Image dirIcon, Image recursiveIcon)
	{
		list = new FileListCanvas(rows,fileIcon,dirIcon,recursiveIcon);
		scrollbar = new Scrollbar();
		// Value, minimum and maximum start at 0 with one row visible, and the maximum is raised by
		// updateScrollbar once the rows no longer fit. A maximum of 0 set alone would make AWT
		// lower the minimum to -1.
		scrollbar.setValues(0, 1, 0, 0);
		scrollbar.resize(5,size().height);

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
	
		setLayout(layout);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		layout.setConstraints(list,c);
		add(list);

		c.gridx = 2;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.VERTICAL;
		layout.setConstraints(scrollbar,c);
		add(scrollbar);
	}

	public int getItemCount()
	{
		return list.getRowCount();
	}

	public void addFile(String fileName)
	{
		list.addFile(fileName);
		updateScrollbar();
	}

	public void addRecursiveDirectory(String dirName)
	{
		list.addRecursiveDirectory(dirName);
		updateScrollbar();
	}

	/**
	 * Sets the maximum to the canvas's getMaxScroll() only when the rows overflow; otherwise it is
	 * left unchanged.
	 */
	public void updateScrollbar()
	{
		if (list.needsScrollbar())
			scrollbar.setMaximum(list.getMaxScroll());
	}

	public void markSelected(int i)
	{
		list.markSelected(i);
	}

	public boolean isSelected(int i)
	{
		return list.isSelected(i);
	}

	public void addDirectory(String dirName)
	{
		list.addDirectory(dirName);
		updateScrollbar();
	}

	public Dimension getPreferredSize()
	{
		return list.getPreferredSize();
	}

	public void clear()
	{
		list.clear();
		scrollbar.setValue(0);
		scrollbar.setValues(0, 1, 0, 0);
	}

	/**
	 * Line events move the canvas one row. Page and drag events copy the scrollbar's value into
	 * the canvas's row offset.
	 */
	public boolean handleEvent(Event e)
	{
		if (e.target.equals(scrollbar))
		{
			if (e.id == Event.SCROLL_LINE_DOWN)
				list.scrollDown();
			if (e.id == Event.SCROLL_LINE_UP)
				list.scrollUp();
			if (e.id == Event.SCROLL_PAGE_DOWN || e.id == Event.SCROLL_PAGE_UP || e.id == Event.SCROLL_ABSOLUTE)
				list.setScrollOffset(scrollbar.getValue());
		}
		return super.handleEvent(e);
	}

	public void setForeground(Color c)
	{
		list.setForeground(c);
	}

	public String[] getSelected()
	{
		return list.getSelected();
	}
}
