/*
 * A frame that shows a TransferEngine's progress and steers the browser when the transfer ends. It
 * runs on its own thread: run polls the engine every half second and refreshes the labels through
 * updateStatus until a final state. It then shows the results or error page through the owning
 * DownloadClient's applet context and disposes itself. The overall line appears only when
 * getFileCount is not 1. Pause, Resume, Cancel and closing the window all forward to the engine.
 */
package zenbelia.filetransfer;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.net.URL;

import zenbelia.util.TextEncodingUtil;

public class TransferStatusWindow extends Frame implements Runnable
{
  private TransferEngine transfer;
  private Label fromLabel;
  private Label fileName;
  private Label fileStatus;
  private Label fileCount;
  private Button pauseButton;
  private Label totalStatus;
  private boolean show = false;
  private DownloadClient client;

    public TransferStatusWindow(TransferEngine transfer, DownloadClient parent,
                         boolean show, String title)
    {
		super(title);

	// An empty title is replaced by a default one.
	if (title.length() <= 0)
		this.setTitle("Download Transfer Status");
	
    this.transfer = transfer;
    this.client = parent;
    this.show = show;
    buildUI();
  }

  public void run()
  {
    // The target frame is read once before polling. When it is null, the results page replaces the
    // applet's own page.
    String target = client.getTarget();
    try
    {
      // Poll until the transfer reaches one of its final states
      while (transfer.getState() != 1 && transfer.getState() != 6
            && transfer.getState() != 2 && transfer.getState() != 3)
      {
        Thread.sleep(500);
        updateStatus();
      }
    }
    catch (Exception e) {if (transfer.isDebug()) System.out.println("Status Windows Error " + e);}

	// Exceptions while showing a page are ignored, so dispose always runs.
	AppletContext appcont = client.getAppletContext();
    try {
		// State 1: finished, show the results page
		if (transfer.getState() == 1)
		{
			URL resultsUrl = ((HttpDownloader)transfer).getFinalUrl();
			if (transfer.isDebug()) System.out.println("URL for results display: " + resultsUrl.toString());
			if (target != null)
				appcont.showDocument(resultsUrl, target);
			else
				appcont.showDocument(resultsUrl);
		}
		else
			appcont.showDocument(((HttpDownloader)transfer).getErrorUrl());
	} catch (Exception e){}
    this.dispose();
  }

  private void buildUI()
  {
  	totalStatus = new Label("Overall Status: ");

    // A single file needs no overall status line
    if (transfer.getFileCount() == 1)
  		this.setLayout(new GridLayout(6, 1));
	else
  		this.setLayout(new GridLayout(7, 1));
  	
    // Rows go top to bottom: count, file name, host, file status, the optional overall status,
    // then the buttons. This fills the 6 or 7 grid rows chosen above.
    this.fileCount = new Label("File ");
    this.add(fileCount);
    this.fileName = new Label("Current filename: ");
    this.add(fileName);
    this.fromLabel = new Label("From: ");
    this.add(fromLabel);
    this.fileStatus = new Label("Current File Status: ");
    this.add(this.fileStatus);

	Panel p = new Panel();
	p.setLayout(new FlowLayout());
    this.pauseButton = new Button("Pause");
    p.add(this.pauseButton);
    p.add(new Button("Cancel"));
  	if (transfer.getFileCount() != 1)
	    this.add(totalStatus);
    this.add(p);
      this.pack();
    
    // The frame is always built and packed, but it only becomes visible when show was requested.
    if (show) this.show();
  }
  
  /**
   * The last file number displayed. It starts at 0, so the first update for file 1 fills the
   * per-file labels.
   */
  private int currentIndex;

  private void updateStatus()
  {
    // Name, host and count labels are rewritten only when the file number changes, for example
    // moving from file 2 to file 3 of 5.
    if (transfer.getCurrentFileNumber() != currentIndex)
    {
	    currentIndex = transfer.getCurrentFileNumber();
      this.fileName.setText("Current File Name: " + transfer.getCurrentFileName());
      this.fromLabel.setText("From: " + transfer.getCurrentHost());
      this.fileCount.setText("File " + transfer.getCurrentFileNumber() + " of " +transfer.getFileCount());
    }
  	if (transfer.getFileCount() != 1)
  	{
	    String size = "";
    	String percent = "";
	    // Overall progress uses getTotalSize as the total and getBytesDone as bytes done. A percent
	    // is shown only when the total is positive and not below the done count. Otherwise the
	    // size reads as unknown.
	    if (transfer.getTotalSize() > 0 && transfer.getTotalSize() >= transfer.getBytesDone())
    	{
	        size = TextEncodingUtil.formatSize(transfer.getTotalSize());
    	    // The percent is cut to one decimal place. For example, 1 of 3 gives 33.333... and
    	    // shows 33.3, while 250 of 1000 gives 25.0.
    	    long tenths = (long)(transfer.getBytesDone() * 1000d / (double)transfer.getTotalSize());
    	    percent = (tenths / 10) + "." + (tenths % 10);
	        percent = "  (" + percent + "% Complete)";
    	}
	    else
    	{
        	size = "Unknown Total Size";
	        percent = "";
    	}
	  
	    this.totalStatus.setText("Overall Status: " + TextEncodingUtil.formatSize(transfer.getBytesDone()) + " of " + size + percent);
    }
    String size = "";
    String percent = "";
    // Per-file progress uses getCurrentFileSize as the total and getFileBytes as bytes done, with
    // the same cut to one decimal place.
    if (transfer.getCurrentFileSize() > 0 && transfer.getCurrentFileSize() >= transfer.getFileBytes())
    {
      size = TextEncodingUtil.formatSize(transfer.getCurrentFileSize());
        long tenths = (long)(transfer.getFileBytes() * 1000d / (double)transfer.getCurrentFileSize());
        percent = (tenths / 10) + "." + (tenths % 10);
        percent = "  (" + percent + "% Complete)";
    }
    else
    {
        size = "Unknown Size";
        percent = "";
    }
    
    this.fileStatus.setText("Current File Status : " + TextEncodingUtil.formatSize(transfer.getFileBytes()) + " of " + size + percent);

    // pack resizes the frame so that longer label texts fit.
    this.pack();
  }

  public boolean handleEvent(Event evt)
  {
    if (evt.id == Event.ACTION_EVENT)
    {
      String cmd = (String)evt.arg;
      // The pause button's label toggles between Pause and Resume, so the label it carries decides
      // which engine call is made.
      if (cmd.equals("Pause")) pauseTransfer();
      else if (cmd.equals("Resume")) resumeTransfer();
      else if (cmd.equals("Cancel")) cancelTransfer();
    }
    else if (evt.id == Event.WINDOW_DESTROY)
          cancelTransfer();
    return super.handleEvent(evt);
  }

  private void pauseTransfer()
  {
     this.pauseButton.setLabel("Resume");
     transfer.pause();
  }
  private void resumeTransfer()
  {
     this.pauseButton.setLabel("Pause");
     transfer.resume();
  }

  private void cancelTransfer()
  {
     transfer.cancel();
  }
}
