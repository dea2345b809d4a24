/*
 * Pairs an ItemList with a vertical Scrollbar in a two-column GridBagLayout, and passes colours,
 * item additions, selection calls and clears straight to the list. After each addition, the
 * scrollbar's maximum is set to the number of rows that do not fit. Scrollbar line events step the
 * list by one row, while page and drag events jump the list to the scrollbar's value.
 */
package zenbelia.filetransfer;

class FileListPanel extends java.awt.Panel
{
	private ItemList list;
	private java.awt.Scrollbar scrollBar;
		
	public FileListPanel(int maxRows, java.awt.Image fileIcon, java.awt.Image dirIcon, java.awt.Image recursiveIcon)
	{
	  list = new ItemList(maxRows, fileIcon, dirIcon, recursiveIcon);
			
	  scrollBar = new java.awt.Scrollbar();
	  // Value, minimum and maximum start at 0 with one row visible, so the scrollbar has no range
	  // until the list overflows. A maximum of 0 set alone would make AWT lower the minimum to -1.
	  scrollBar.setValues(0, 1, 0, 0);
	  scrollBar.resize(5, size().height);
			
	  java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
	  java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
	  setLayout(layout);
			
	  constraints.gridx = 1;
	  constraints.gridy = 1;
	  constraints.weightx = 1.0;
	  constraints.weighty = 1.0;
	  constraints.fill = java.awt.GridBagConstraints.BOTH;
	  layout.setConstraints(list, constraints);
	  add(list);
		  
	  constraints.gridx = 2;
	  constraints.weightx = 0.0;
	  constraints.weighty = 1.0;
	  constraints.fill = java.awt.GridBagConstraints.VERTICAL;
	  layout.setConstraints(scrollBar, constraints);
	  add(scrollBar);
	}
  /**
   * The preferred size is the list's alone, with no allowance for the scrollbar's width.
   */
  public java.awt.Dimension getPreferredSize()
  {
        return list.getPreferredSize();
  }
  /**
   * Colours are applied only to the list, never to the panel itself.
   */
  public void setBackground(java.awt.Color c)
  {
        list.setBackground(c);  
  }
  public void setForeground(java.awt.Color c)
  {
        list.setForeground(c);
  }
  public void clearItems()
  {
    list.clearItems();
    scrollBar.setValue(0);
    scrollBar.setValues(0, 1, 0, 0);
  }
  public int getItemCount()
  {
    return list.getItemTotal();
  }
  public void selectItem(int index)
  {
    list.selectRow(index);
  }
  public void deselectItem(int index)
  {
    list.deselectRow(index);
  }
  public boolean isItemSelected(int index)
  {
    return list.isRowSelected(index);
  }
  public String[] getSelectedItems()
  {
    return list.getSelectedPaths();
  }
  public void addRecursiveItem(String item)
  {
  	list.addRecursiveItem(item);
  	updateScrollRange();
  }  
  public void addDirectoryItem(String item)
  {
  	list.addDirectoryItem(item);
  	updateScrollRange();
  }
  public void addFileItem(String item)
  {
    list.addFileItem(item);
    updateScrollRange();    
  }
  /**
   * Changes the maximum only once rows overflow. For example, 20 items with 14 visible rows give a
   * maximum of 6.
   */
  public void updateScrollRange()
  {
        if(list.needsScrolling())
        {
            scrollBar.setMaximum(list.getHiddenRowCount());
        }
  }
  public boolean handleEvent(java.awt.Event evt)
  {
	int id;
	
	id = evt.id;
	
	if (evt.target.equals(scrollBar))
	{
            if(id == java.awt.Event.SCROLL_LINE_DOWN)
            {
                list.scrollDown();
            }
      
            if(id == java.awt.Event.SCROLL_LINE_UP)
            {
                list.scrollUp();
            }
      
            if (id == java.awt.Event.SCROLL_PAGE_DOWN
	        || id == java.awt.Event.SCROLL_PAGE_UP
				|| id == java.awt.Event.SCROLL_ABSOLUTE)
            {
                list.setScrollOffset(scrollBar.getValue());
            }
	}
		  
	return super.handleEvent(evt);
  }
}
