/*
 * Shows a frame of labels that tracks a FileDownloader's progress and polls it every 500 ms from
 * run until the transfer reaches an end state. When polling ends, it opens a result or error page
 * through the client's AppletContext and disposes itself. buildLayout creates the labels once,
 * refresh rewrites their text from the downloader's counters, and handleEvent maps the pause and
 * cancel buttons and window closing onto downloader calls. getLastStatusCode() == 1 both leaves
 * out the overall row and stops refresh from updating it.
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

import zenbelia.util.ByteSizeFormatter;

public class ProgressStatusWindow extends Frame
    implements Runnable
{

    /**
     * visible decides whether buildLayout shows the frame; an empty title gets a default, and
     * title must not be null because its length is read.
     */
    public ProgressStatusWindow(FileDownloader downloader, DownloadClient downloadClient, boolean visible, String title)
    {
        super(title);
        showWindow = false;
        if(title.length() <= 0)
            setTitle("Download Transfer Status");
        transfer = downloader;
        client = downloadClient;
        showWindow = visible;
        buildLayout();
    }

    /**
     * Intended to run on a separate thread; it loops until getState2() returns 1, 2, 3 or 6.
     */
    public void run()
    {
        String target = client.getTarget();
        try
        {
            // Refresh the display every half second until the transfer reaches state 1, 2, 3 or 6
            while(transfer.getState2() != 1 && transfer.getState2() != 6 && transfer.getState2() != 2 && transfer.getState2() != 3) 
            {
                Thread.sleep(500L);
                refresh();
            }
        }
        catch(Exception exception)
        {
            // An exception such as an interrupted sleep stops polling, and the page display below
            // still runs.
            if(transfer.isDebug())
                System.out.println("Status Windows Error " + exception);
        }
        AppletContext appletcontext = client.getAppletContext();
        try
        {
            // State 1 loads getErrorUrl(), into the client's target frame if one is given; other
            // end states load getResultUrl(). The casts require a NetscapeFileDownloader.
            if(transfer.getState2() == 1)
            {
                URL url = ((NetscapeFileDownloader)transfer).getErrorUrl();
                if(transfer.isDebug())
                    System.out.println("URL for results display: " + url.toString());
                if(target != null)
                    appletcontext.showDocument(url, target);
                else
                    appletcontext.showDocument(url);
            } else
            {
                appletcontext.showDocument(((NetscapeFileDownloader)transfer).getResultUrl());
            }
        }
        catch(Exception ignored) { }
        // Errors from showDocument are swallowed, so disposal always happens.
        dispose();
    }

    private void buildLayout()
    {
        overallStatusLabel = new Label("Overall Status: ");
        // The grid has one extra row when the overall label will be added, which happens when
        // getLastStatusCode() is not 1.
        if(transfer.getLastStatusCode() == 1)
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
        // The pause button is kept in a field for relabelling; the Cancel button is identified
        // later only by its label.
        panel.add(pauseButton = new Button("Pause"));
        panel.add(new Button("Cancel"));
        if(transfer.getLastStatusCode() != 1)
            add(overallStatusLabel);
        add(panel);
        pack();
        if(showWindow)
            show();
    }

    /**
     * Called on every polling cycle from run: it updates the labels from the downloader and
     * repacks the frame so the new text fits.
     */
    private void refresh()
    {
        // The name, host and "File n of m" labels are set only when getResultCode() changes from
        // the last value seen, so they are refreshed once per file.
        if(transfer.getResultCode() != lastFileIndex)
        {
            lastFileIndex = transfer.getResultCode();
            fileNameLabel.setText("Current File Name: " + transfer.detectBrowser2());
            fromLabel.setText("From: " + transfer.getCurrentHost());
            fileCountLabel.setText("File " + transfer.getResultCode() + " of " + transfer.getLastStatusCode());
        }
        if(transfer.getLastStatusCode() != 1)
        {
            String totalText = new String();
            String percentText = new String();
            // Only a positive total that is at least the bytes sent gets a percentage; otherwise
            // the text reads "Unknown Total Size", which also rules out dividing by zero.
            if(transfer.getContentLength2() > 0L && transfer.getContentLength2() >= transfer.getBytesSent())
            {
                totalText = ByteSizeFormatter.format(transfer.getContentLength2());
                // Example: 512 of 2048 bytes gives 25.0, shown as "25.0"; 2 of 3 gives 66.666...,
                // which the four-character cut turns into "66.6".
                String percent = Double.toString((transfer.getBytesSent() * 100D) / (double)transfer.getContentLength2());
                if(percent.length() >= 4)
                    percent = percent.substring(0, 4);
                percentText = "  (" + percent + "% Complete)";
            } else
            {
                percentText = "";
                totalText = "Unknown Total Size";
            }
            overallStatusLabel.setText("Overall Status: " + ByteSizeFormatter.format(transfer.getBytesSent()) + " of " + totalText + percentText);
        }
        String sizeText = new String();
        String filePercentText = new String();
        // The current-file line follows the same rule, using getBytesTransferred() for progress
        // and getTotalBytes() for the size.
        if(transfer.getTotalBytes() > 0L && transfer.getTotalBytes() >= transfer.getBytesTransferred())
        {
            sizeText = ByteSizeFormatter.format(transfer.getTotalBytes());
            String filePercent = Double.toString((transfer.getBytesTransferred() * 100D) / (double)transfer.getTotalBytes());
            if(filePercent.length() >= 4)
                filePercent = filePercent.substring(0, 4);
            filePercentText = "  (" + filePercent + "% Complete)";
        } else
        {
            filePercentText = "";
            sizeText = "Unknown Size";
        }
        fileStatusLabel.setText("Current File Status : " + ByteSizeFormatter.format(transfer.getBytesTransferred()) + " of " + sizeText + filePercentText);
        pack();
    }

    public boolean handleEvent(Event event)
    {
        // 1001 = ACTION_EVENT, 201 = WINDOW_DESTROY
        if(event.id == 1001)
        {
            // event.arg holds the current button label, so one button alternates between calling
            // resume() and pause().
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
        // Passes the event on to the superclass so default handling still takes place.
        return super.handleEvent(event);
    }

    /**
     * Runs when "Pause" is pressed: it relabels the button "Resume" and calls getCustomData() on
     * the downloader.
     */
    private void resume()
    {
        pauseButton.setLabel("Resume");
        transfer.getCustomData();
    }

    /**
     * Runs when "Resume" is pressed: it puts back the "Pause" label and calls getLastStatusCode2()
     * on the downloader.
     */
    private void pause()
    {
        pauseButton.setLabel("Pause");
        transfer.getLastStatusCode2();
    }

    /**
     * Used for both the Cancel button and the window-close event; it calls cancel() on the
     * downloader without disposing the frame.
     */
    private void cancel()
    {
        transfer.cancel();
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
     * Not set in the constructor, so it starts at the int default of 0 and the first nonzero index
     * fills in the file labels.
     */
    private int lastFileIndex;
}
