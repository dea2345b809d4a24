/*
 * Shows a frame of labels that tracks a FileDownloader's progress. When run on its own thread, it
 * polls the downloader every 500 ms until the downloader reaches an end state, then sends the
 * browser to a result or error page and closes. buildLayout creates the labels once, refresh
 * rewrites their text from the downloader's counters, and handleEvent turns button presses and
 * window closing into calls on the downloader. The same getLastStatusCode2() == 1 test decides
 * both whether the overall-status row is added and whether refresh updates it, so the two must
 * stay in step.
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

import zenbelia.util.SizeFormatter;

public class TransferStatusWindow extends Frame
    implements Runnable
{

    /**
     * Rewrites the labels from the downloader's current counters and repacks the frame; it is
     * called from run on every polling cycle, so it runs on that thread.
     */
    private void refresh()
    {
        // The file name, host and "File n of m" labels change only when detectBrowser() returns a
        // value other than the one last seen, so they are set once per file rather than every half
        // second.
        if(transfer.detectBrowser() != lastFileIndex)
        {
            lastFileIndex = transfer.detectBrowser();
            fileNameLabel.setText("Current File Name: " + transfer.getFileName());
            fromLabel.setText("From: " + transfer.getCurrentHost2());
            fileCountLabel.setText("File " + transfer.detectBrowser() + " of " + transfer.getLastStatusCode2());
        }
        if(transfer.getLastStatusCode2() != 1)
        {
            String totalText = new String();
            String percentText = new String();
            // A percentage is shown only when the total is positive and not yet exceeded; a zero,
            // negative or overrun total shows "Unknown Total Size" with no percent, which also
            // keeps the division below from dividing by zero.
            if(transfer.getContentLength() > 0L && transfer.getContentLength() >= transfer.getBytesSent())
            {
                totalText = SizeFormatter.format(transfer.getContentLength());
                // Example: 1536 of 4096 bytes gives 37.5, which prints as "37.5"; 1 of 3 gives
                // 33.333..., which is rounded down to one decimal place, "33.3".
                String percent = Double.toString(Math.floor((transfer.getBytesSent() * 1000D) / (double)transfer.getContentLength()) / 10D);
                if(percent.length() > 5)
                    percent = percent.substring(0, 5);
                percentText = "  (" + percent + "% Complete)";
            } else
            {
                percentText = "";
                totalText = "Unknown Total Size";
            }
            overallStatusLabel.setText("Overall Status: " + SizeFormatter.format(transfer.getBytesSent()) + " of " + totalText + percentText);
        }
        String sizeText = new String();
        String filePercentText = new String();
        // The same rule applies to the current file, with getContentLength2() as the bytes so far
        // and getCurrentFileSize() as the size.
        if(transfer.getCurrentFileSize() > 0L && transfer.getCurrentFileSize() >= transfer.getContentLength2())
        {
            sizeText = SizeFormatter.format(transfer.getCurrentFileSize());
            String filePercent = Double.toString(Math.floor((transfer.getContentLength2() * 1000D) / (double)transfer.getCurrentFileSize()) / 10D);
            if(filePercent.length() > 5)
                filePercent = filePercent.substring(0, 5);
            filePercentText = "  (" + filePercent + "% Complete)";
        } else
        {
            filePercentText = "";
            sizeText = "Unknown Size";
        }
        fileStatusLabel.setText("Current File Status : " + SizeFormatter.format(transfer.getContentLength2()) + " of " + sizeText + filePercentText);
        // pack() resizes the frame so that longer label text is not clipped.
        pack();
    }

    /**
     * visible decides whether buildLayout shows the frame; an empty title is replaced by a
     * default, and title must be non-null for the length check.
     */
    public TransferStatusWindow(FileDownloader downloader, DownloadClient downloadClient, boolean visible, String title)
    {
        super(title);
        showWindow = false;
        lastFileIndex = 0;
        if(title.length() <= 0)
            setTitle("Download Transfer Status");
        transfer = downloader;
        client = downloadClient;
        showWindow = visible;
        buildLayout();
    }

    /**
     * Runs when the button labelled "Pause" is pressed: it relabels the button "Resume" so the
     * next press reaches pause(), and it calls getBytesTransferred() on the downloader.
     */
    private void resume()
    {
        pauseButton.setLabel("Resume");
        transfer.getBytesTransferred();
    }

    /**
     * Reached from the Cancel button and from closing the window; it calls getTotalBytes() on the
     * downloader and leaves the frame in place.
     */
    private void cancel()
    {
        transfer.getTotalBytes();
    }

    /**
     * Runs when "Resume" is pressed: it restores the "Pause" label and calls resume() on the
     * downloader.
     */
    private void pause()
    {
        pauseButton.setLabel("Pause");
        transfer.resume();
    }

    /**
     * The grid gets one more row when the downloader's getLastStatusCode2() is not 1, the same
     * case in which the overall label is added below.
     */
    private void buildLayout()
    {
        overallStatusLabel = new Label("Overall Status: ");
        if(transfer.getLastStatusCode2() == 1)
            setLayout(new GridLayout(6, 1));
        else
            setLayout(new GridLayout(7, 1));
        fileCountLabel = new Label("File ");
        add(fileCountLabel);
        fileNameLabel = new Label("Current filename: ");
        add(fileNameLabel);
        fromLabel = new Label("From: ");
        add(fromLabel);
        fileStatusLabel = new Label("Current File Status: ");
        add(fileStatusLabel);
        Panel panel = new Panel();
        panel.setLayout(new FlowLayout());
        // pauseButton is kept in a field so pause and resume can relabel it; Cancel is matched
        // only by its label text in handleEvent.
        panel.add(pauseButton = new Button("Pause"));
        panel.add(new Button("Cancel"));
        // The overall label is added after the four file labels, so it sits just above the button
        // panel.
        if(transfer.getLastStatusCode2() != 1)
            add(overallStatusLabel);
        add(panel);
        pack();
        if(showWindow)
            show();
    }

    /**
     * Meant to run on its own thread after construction; it keeps polling until the downloader's
     * state is 1, 2, 3 or 6.
     */
    public void run()
    {
        String target = client.getTarget();
        try
        {
            // Refresh the display every half second until the transfer reaches state 1, 2, 3 or 6
            while(transfer.getState() != 1 && transfer.getState() != 6 && transfer.getState() != 2 && transfer.getState() != 3) 
            {
                Thread.sleep(500L);
                refresh();
            }
        }
        catch(Exception exception)
        {
            // An exception, such as an interrupt during the sleep, ends polling early, but control
            // still goes on to the page display below.
            if(transfer.isDebug())
                System.out.println("Status Windows Error " + exception);
        }
        AppletContext appletcontext = client.getAppletContext();
        try
        {
            // State 1 loads the URL from getResultCode(), into the client's target frame when one
            // is set; every other end state loads getErrorUrl() instead. The casts require the
            // downloader to be a MicrosoftFileDownloader.
            if(transfer.getState() == 1)
            {
                URL url = ((MicrosoftFileDownloader)transfer).getResultCode();
                if(transfer.isDebug())
                    System.out.println("URL for results display: " + url.toString());
                if(target != null)
                    appletcontext.showDocument(url, target);
                else
                    appletcontext.showDocument(url);
            } else
            {
                appletcontext.showDocument(((MicrosoftFileDownloader)transfer).getErrorUrl());
            }
        }
        catch(Exception ignored) { }
        // Any failure while showing the page is ignored, so the frame is always disposed at the
        // end of run.
        dispose();
    }

    public boolean handleEvent(Event event)
    {
        // 1001 = ACTION_EVENT, 201 = WINDOW_DESTROY
        if(event.id == 1001)
        {
            // event.arg is the pressed button's current label, which is how the single pause
            // button toggles between its two actions.
            String arg = (String)event.arg;
            if(arg.equals("Pause"))
                resume();
            else
            if(arg.equals("Resume"))
                pause();
            else
            if(arg.equals("Cancel"))
                cancel();
        } else
        if(event.id == 201)
            cancel();
        // Returns the superclass result so default event handling still runs.
        return super.handleEvent(event);
    }

    private FileDownloader transfer;
    private DownloadClient client;
    private Label fromLabel;
    private Label fileNameLabel;
    private Label fileStatusLabel;
    private Label fileCountLabel;
    private Button pauseButton;
    private Label overallStatusLabel;
    private boolean showWindow;
    /**
     * File index last shown by refresh; starting at 0 means the first nonzero index fills in the
     * file labels.
     */
    private int lastFileIndex;
}
