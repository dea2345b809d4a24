/*
 * Holds one list entry's icon, label and selected flag. It draws them into a 20-pixel band when
 * ItemList calls drawRow with its own Graphics and y position. The constructor waits for the icon
 * through a MediaTracker, so the icon's width is known when the label is placed beside it.
 */
package zenbelia.filetransfer;

class ListRow extends java.awt.Canvas
{
	private java.awt.Image icon;
	private String label;
	boolean selected = false;
	private java.awt.Color textColor = java.awt.Color.black;
	private java.awt.Color selectedTextColor = java.awt.Color.white;
	
	public ListRow(java.awt.Image graphic, String text, boolean isSelected, java.awt.Color textColor, java.awt.Color selectedTextColor)
	{
		super();
		label = text;
		icon = graphic;
		this.textColor = textColor;
		this.selectedTextColor = selectedTextColor;
		
		java.awt.MediaTracker mediaObserver = new java.awt.MediaTracker(this);
		try
		{
			mediaObserver.addImage(icon, 0);
			mediaObserver.waitForAll();
		}
		catch(Exception e1)
		{
			// If the wait fails, the row is still built, possibly before its icon has loaded.
			return;
		}
		
	}
	public void paint(java.awt.Graphics g)
	{
		drawRow(g, 0);
	}
	public void drawRow(java.awt.Graphics g, int offset)
	{
		g.drawImage(icon, 4, offset + 1, this);
		// Centres the text baseline in the band. For example, a font height of 14 at offset 40
		// gives 40 + 10 + 7 - 2 = 55.
		int y = offset + (20 / 2) + (g.getFontMetrics(g.getFont()).getHeight() / 2) - 2;

		if(selected)
		{
			g.setColor(selectedTextColor);
		}
		else
		{
			g.setColor(textColor);
		}
		
		// The icon is drawn at x = 4, so the label starts 3 pixels past the icon's right edge.
		g.drawString(label, icon.getWidth(this) + 7, y);
		
		g = null;
	}
	public void select()
	{
		selected = true;
		repaint();
	}
	public boolean isSelected()
	{
		return selected;
	}
	public void deselect()
	{
		selected = false;
		repaint();
	}
	public void toggle()
	{
		selected = !selected;
		repaint();
	}
	public String getLabel()
	{
		return label;
	}
	public boolean handleEvent(java.awt.Event evt)
	{
		java.awt.Event buttonEvent;
		
		switch(evt.id)
		{
			// A mouse release is turned into an action event and delivered back to this row.
			case java.awt.Event.MOUSE_UP:
			{
				buttonEvent = new java.awt.Event(this, java.awt.Event.ACTION_EVENT, null);
				deliverEvent(buttonEvent);
				break;
			}
		}
		return super.handleEvent(evt);	
	}
}
