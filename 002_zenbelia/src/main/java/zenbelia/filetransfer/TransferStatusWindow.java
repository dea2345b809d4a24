/*
 * A status window that polls a TransferEngine every half second from run(), which is meant to
 * execute on its own thread, and shows per-file and overall byte progress. Its Pause/Resume and
 * Cancel buttons forward to the engine's pause, resume and cancel. When the engine reaches state
 * 1, 6, 2 or 3, run sends the browser, through the client's applet context, either to the final
 * URL (state 1) or to the error URL, and then disposes the window. The file count in getErrorCode,
 * read when the layout is built, decides whether an overall status line exists.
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

import zenbelia.util.StringUtil;

/**************************************************************************************
* Class TransferStatusWindow
*	displays the status of the transfer operation.  Allow for Pausing and Cancellation
*	in this class. This implements the Runnable interface for up dating the status of the
* 	file transfer operation
**************************************************************************************/
public class TransferStatusWindow extends Frame implements Runnable
{
	/**
	 * The window only reads this engine's counters and state and calls its pause, resume and
	 * cancel; all transfer work happens on the engine's own thread.
	 */
	private TransferEngine transfer;
	private DownloadClient client;
	private Label		fromLabel,
						fileNameLabel,
						fileStatusLabel,
						fileNumberLabel;
	private Button pauseButton;
	private Label	overallStatusLabel;
	private boolean visible=false;		// the "normal" visibility is FALSE

	private int lastFileIndex = 0;	//0 is invalid cuz we start @ 1

	// methods
	private void onResume()
	{
		// Runs when the button reads "Pause": it pauses the engine and relabels the button, so the
		// next click is routed to onPause.
		pauseButton.setLabel("Resume");
		transfer.pause();
	}

	private void onCancel()
	{
		// The window is not closed here; run disposes it once the engine reports a terminal state.
		transfer.cancel();
	}

	private void onPause()
	{
		// Runs when the button reads "Resume" and switches it back to "Pause".
		pauseButton.setLabel("Pause");
		transfer.resume();
	}


	/////////////////////
	// Method updateStatus
	/////////////////////
	// updates the status of the current file transfer operation.
	// overall status only displayed if there are more than one file to transfer
	// Also the text messages are dynamic...
	//		- current filename status updates as number of bytes received.
	//		- overall status updates as accumlation of # of bytes received
	private void updateStatus()
	{
		// check if a new file has started. If so, update the messages
		// else just update the Progress Information.
		if(transfer.getProgress() != lastFileIndex)
		{
			// The file name, host and counter labels are only rewritten when progress changes,
			// i.e. once per new file.
			lastFileIndex = transfer.getProgress();
			fileNameLabel.setText("Current File Name: "+ transfer.getSourceName());
			fromLabel.setText("From: "+transfer.getHost());
			fileNumberLabel.setText("File "+transfer.getProgress() + " of " + transfer.getErrorCode());
		}

		// update Overall Status... if needed.
		if (transfer.getErrorCode() != 1)
		{
			// Overall Status: ? of ?

			// Format all the content length info into strings for the labels
			String reviseContentOverallInfo=new String(),
						reviseDispFileNameOverall=new String();
			// A percentage appears only when the total is known and not yet exceeded, so it never
			// goes above 100.
			if(transfer.getContentLength() > 0 &&
				transfer.getContentLength() >= transfer.getBytesTransferred())
			{
				reviseContentOverallInfo = StringUtil.formatSize(transfer.getContentLength());

				// The percentage is truncated to one decimal place: 1234 of 10000 bytes gives
				// 12.34, shown as "12.3", and 5 of 100 gives "5.0".
				long tenths = (long)(transfer.getBytesTransferred()*1000d/transfer.getContentLength());
				String percentComplete = (tenths/10) + "." + (tenths%10);
				reviseDispFileNameOverall = "  ("+percentComplete+"% Complete)";
			}
			else
			{
				reviseContentOverallInfo = "Unknown Total Size";
				reviseDispFileNameOverall = "";
			}

			overallStatusLabel.setText("Overall Status: " +
				StringUtil.formatSize(transfer.getBytesTransferred()) + " of " +
				reviseContentOverallInfo + reviseDispFileNameOverall );
		}

		// Format all the filesize info into strings for the label
		String reviseContentFileInfo=new String(),
						reviseDispFileName=new String();
		// Same rule as the overall line but per file: bytesSent against totalSize, where totalSize
		// is -1 when the size is unknown.
		if(transfer.getTotalSize() > 0 &&
			transfer.getTotalSize() >= transfer.getBytesSent())
		{
			reviseContentFileInfo = StringUtil.formatSize(transfer.getTotalSize());

			String percentComplete = Double.toString((transfer.getBytesSent()*100d/transfer.getTotalSize()));
			if(percentComplete.length() >= 4)
				percentComplete = percentComplete.substring(0,4);
			reviseDispFileName = "  ("+percentComplete+"% Complete)";
		}
		else
		{
			reviseContentFileInfo = "Unknown Size";
			reviseDispFileName = "";
		}

		fileStatusLabel.setText("Current File Status : " +
				StringUtil.formatSize(transfer.getBytesSent()) + " of " +
				reviseContentFileInfo + reviseDispFileName );

		// pack resizes the frame because the label texts grow as the numbers change.
		pack();
	}

	/////////////////
	// Constructor for class TransferStatusWindow
	/////////////////
	public TransferStatusWindow(TransferEngine t, DownloadClient c, boolean visible, String titleText)
	{
		super(titleText);

		// A null titleText would throw here; an empty one falls back to a default title.
		if (titleText.length() <= 0)
		{
			this.setTitle("Download Transfer Status");
		}

		transfer = t;
		client = c;
		this.visible = visible;

		buildLayout();
	}

	/////////////////
	// Method buildLayout
	/////////////////
	private void buildLayout()
	{
		// construct the controls and pack everything.
		Panel	pausePanel;

		//must create label b4 ref anywhere
		overallStatusLabel = new Label("Overall Status: ");

		// Decide which layout we will use. If there is only one file to transfer
		//		there is no overall status line.
		if (transfer.getErrorCode() == 1)
		{
			// The grid has one more row when the overall status label is added below.
			this.setLayout(new GridLayout(6,1));
		}
		else
		{
			this.setLayout(new GridLayout(7,1));
		}

		fileNumberLabel=new Label("File ");
		add(fileNumberLabel);

		fileNameLabel = new Label("Current filename: ");
		add(fileNameLabel);

		fromLabel = new Label("From: ");
		add(fromLabel);

		fileStatusLabel = new Label("Current File Status: ");
		add(fileStatusLabel);

		pausePanel = new Panel();
		pausePanel.setLayout(new FlowLayout());
		pauseButton = new Button("Pause");
		pausePanel.add(pauseButton);
		// handleEvent recognises the buttons by their label text, so renaming "Pause", "Resume" or
		// "Cancel" requires the same change there.
		Button stopButton = new Button("Cancel");
		pausePanel.add(stopButton);


		if (transfer.getErrorCode() != 1)
		{
			add(overallStatusLabel);
		}

		add(pausePanel);

		pack();	// we need to update things
		if(visible)
			show();	// that's all, folks.
	}

	///////////////////
	// run, as per Runnable
	// 			the point of this routine is to synchronize with the file transfer
	//			thread and update the status window as often as possible.
	///////////////////
	public void run()
	{
		AppletContext	appletCont = null;
		String				target = client.getTarget();
		try
		{
			// Loops until the engine reaches state 1, 6, 2 or 3. An exception only ends the
			// polling early; the redirect below runs anyway.
			while(transfer.getState() != 1 &&
					transfer.getState() != 6  &&
					transfer.getState() != 2 &&
					transfer.getState() != 3)
			{
				// update the status window
				Thread.sleep(500);
				updateStatus();
			}
		}
		catch(Exception ie)
		{
			// if we were interrupted, or the we can't sleep, we don't care
			if(transfer.isDebug())
				System.out.println("Status Windows Error "+ie);
		}
		appletCont = client.getAppletContext();
		try
		{

			// Only state 1 goes to the final URL, in the client's named target frame if one is
			// given. Every other exit, including state 6, shows getErrorUrl.
			if(transfer.getState() == 1)
			{
				// The cast requires the engine to be a TransferThread; a failure here is swallowed
				// by the empty catch, and the window just closes.
				URL url = ((TransferThread)transfer).getFinalUrl();		// final URL, will point to page for veiwing results
				if(transfer.isDebug())
					System.out.println("URL for results display: "+url.toString());

				if(target != null)
					appletCont.showDocument(url, target);
				else
					appletCont.showDocument(url);
			}
			else
			{
				appletCont.showDocument(((TransferThread)transfer).getErrorUrl());
			}
		}
		catch(Exception e)
		{
		}
		dispose();		// remove the window from the screen
	}///run



	public boolean handleEvent(Event evt)
	{
		if(evt.id == Event.ACTION_EVENT)
		{
			// For a Button action event, evt.arg is the button's current label, which is why the
			// Pause/Resume toggle is driven by the label.
			String evtString = (String)evt.arg;
			// Button Pushed
			if(evtString.equals("Pause"))
				onResume();
			else if(evtString.equals("Resume"))
				onPause();
			else if(evtString.equals("Cancel"))
				onCancel();
		}
		else if(evt.id == Event.WINDOW_DESTROY)
		{
			// Closing the frame cancels the transfer; the frame itself stays until run sees the
			// terminal state and disposes it.
			onCancel();
		}
		return super.handleEvent(evt);
	}

}//end Class TransferStatusWindow
