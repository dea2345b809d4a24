/*
 * Shows a progress window that polls a TransferEngine every half second on its own thread. When
 * the applet can use JavaScript, it also streams the server's response text into a browser
 * document. run opens the target document, then loops until the engine reaches state 1, 2, 3 or 6,
 * refreshing labels through updateDisplay and writing new response chunks. After the loop it
 * disposes the window and shows a result: the FinalURL first, else the collected response plus the
 * received cookies, else the redirect location through the applet context. run casts the engine to
 * FileUploader and buildLayout casts the client to TransferApplet, so both must be of those types.
 */
package zenbelia.filetransfer;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Container;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.javascript.JSObject;

public class TransferStatusWindow2 extends Frame implements Runnable
{
    private TransferEngine transfer;
    private UploadClient client;
    private Label currentUrlLabel;
    private Label fileNameLabel;
    private Label fileProgressLabel;
    private Label totalProgressLabel;
    private Label fileCountLabel;
    private Button pauseButton;
    /**
     * Size of the file on display, refreshed only when the file number changes; while it is 0 or
     * less, no file percentage is shown.
     */
    private long fileSize;
    /**
     * Copied from the engine once the engine's value is positive; until then no total percentage
     * is shown.
     */
    private long totalSize;
    /**
     * Starts at 0, so the first poll that sees file 1 fills in the file labels.
     */
    private int fileNumber;
    /**
     * When false, the frame is built and packed but never shown, while polling and page output
     * still run.
     */
    private boolean visible = false;
    private Label remainingTimeLabel;
    /**
     * Set when the layout is built and moved later by each pause's length, so the elapsed time
     * used for the estimate leaves out paused periods.
     */
    private long startTime;
    private long pauseTime;
    /**
     * True only while the polling loop runs; isRunning reports it.
     */
    private boolean running = false;

    public TransferStatusWindow2(TransferEngine transfer, UploadClient client, boolean visible)
    {
        super("Transfer Status");
        this.transfer = transfer;
        this.client = client;
        this.visible = visible;
        buildLayout();
    }

    public void run()
    {
        // js and doc stay null when JavaScript is unavailable or the upload was redirected, and
        // each later block that uses them checks the same conditions.
        JSObject js = null;
        JSObject doc = null;

        // Show the results in the browser page when JavaScript is available
        if ( client.isJsAvailable() && !((FileUploader)transfer).redirected) {
            js = JSObject.getWindow(client);

            // A non-empty target names a frame under the browser's top window. If that frame
            // cannot be resolved, the current window's document is used instead.
            String route = client.getTarget();

            if (route!=null && route.length()>0) {
                try {
                    JSObject tmpwobj = null;
                    tmpwobj = (JSObject)js.getMember("top");
                    doc = (JSObject)((JSObject)tmpwobj.getMember(route)).getMember("document");
                }catch (Exception targEx) {
                    // the target frame is not usable, fall back to the current window
                    doc = (JSObject)js.getMember("document");
                    if(transfer.isDebug()) System.out.println("Target: " + route + " is invalid, sending to current window.");
                }
            } else {
                try {
                    doc = (JSObject)js.getMember("document");
                }catch (Throwable targEx) {
                    if(transfer.isDebug()) System.out.println("Target: " + route + " is invalid." );
                }
            }

            // Start output into the target document
            if ( client.getUseProgressiveRendering() ) {
                try {
                    // The BASE tag written first makes relative links in the server response
                    // resolve against the post URL, and the expires META tag comes with it.
                    doc.call("open", null);

                    Object[] res = {"nothing"};
                    res[0] = "<BASE HREF=\""+((FileUploader)transfer).getPostUrl().toString()+"\">\n"
                            + "<META HTTP-EQUIV=\"expires\" CONTENT=\"0\">\n";

                    doc.call("write", res);
                }catch (Throwable exD) {
                    if(transfer.isDebug()) System.out.println("Error write to target: " + exD);
                }
            }

        }

        // Poll until the transfer reaches a final state
        try
        {
            // Polling continues in every state other than 1, 6, 2 and 3, including while the
            // engine is paused.
            while ((transfer.getState() != 1) &&
                   (transfer.getState() != 6) &&
                   (transfer.getState() != 2) &&
                   (transfer.getState() != 3))
            {
                running = true;
                Thread.sleep(500);
                updateDisplay();

                // Each poll writes only new text, because getResponseText clears what it returns.
                if ( client.getUseProgressiveRendering() && client.isJsAvailable() && !((FileUploader)transfer).redirected) {
                    // get current status response
                    String chunk = transfer.getResponseText();
                    if (chunk.length() > 0)
                    {
                        try {
                            writeHtmlChunks(doc, chunk);
                        } catch (Exception chunkEx) {
                            if(transfer.isDebug()) System.out.println("Status Windows Error " + chunkEx);
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            // An exception in the loop, such as an interrupt during sleep, ends polling early and
            // falls through to the result display.
            if(transfer.isDebug()) System.out.println("Status Windows Error " + e);
        }
        // Finished
        running = false;
        // The window is closed before any page navigation, whichever state ended the loop.
        dispose();


        // Redirect everything if FinalURL is present and the browser is JS enabled
        if ( ((FileUploader)transfer).getFinalUrl().length() > 0 && client.isJsAvailable() ) {
            try {
                if (js == null) js = JSObject.getWindow(client);
                js.eval( "document.location=\"" +
                    ((FileUploader)transfer).getFinalUrl() + "\"" );
            }catch (Throwable gotoEx) {
                if(transfer.isDebug()) System.out.println("Goto FinalURL Error " + gotoEx);
            }
            return;
        }

        // Progressive rendering was not used, so open the document now
        if ( !client.getUseProgressiveRendering() && client.isJsAvailable() && !((FileUploader)transfer).redirected ) {
            try {
                // Only when progressive rendering was off is the document opened here, so either
                // path calls open once.
                doc.call("open", null);

                Object[] res = {"nothing"};
                String header = "<BASE HREF=\""+((FileUploader)transfer).getPostUrl().toString()+"\">\n";
                header += "<META HTTP-EQUIV=\"expires\" CONTENT=\"0\">\n";
                res[0] = header
                        + "<script language=\"javascript\">\n"
                        + "function sansfinished()\n"
                        + "{ ); }"
                        + "</script>\n";
                doc.call("write", res);
            }catch (Throwable exD) {
                if(transfer.isDebug()) System.out.println("Error writing to target: " + exD);
            }
        }

        // Write the rest of the response and close the document
        if (client.isJsAvailable() && !((FileUploader)transfer).redirected)
        {
            try
            {
                // get last status response
                String chunk = transfer.getResponseText();
                if (chunk.length() > 0)
                {
                    writeHtmlChunks(doc, chunk);
                }
                // get the list of cookies
                Hashtable cookies = transfer.getReceivedCookies();
                // Cookies are set on the applet's own window document, not on the target frame,
                // one assignment per value; the Hashtable keys are not used.
                JSObject localdoc = (JSObject)js.getMember("document");

                Enumeration e = cookies.elements();
                while(e.hasMoreElements())
                {
                    String s = (String)e.nextElement();

                    localdoc.setMember("cookie",s);
                }

                doc.call("close", null);
            } catch (Throwable e)
            {
                if(transfer.isDebug()) System.out.println("Output Response Page Error " + e);
            }
            // Returning here means the applet-context fallbacks below run only without JavaScript
            // or after a redirect.
            return;
        }

        AppletContext ac = client.getAppletContext();

        // Without JavaScript, show the FinalURL page through the applet context
        if ( ((FileUploader)transfer).getFinalUrl().length() > 0) {

            try {
                // A relative FinalURL is resolved against the applet's document base.
                URL finalUrl = new URL( client.getDocumentBase(), ((FileUploader)transfer).getFinalUrl() );
                if (transfer.isDebug()) {
                System.out.println("URL for results display (using FinalURL parameter): " + finalUrl.toString());
                }
                ac.showDocument( finalUrl );
            }catch (Exception e) {
                System.err.println("FinalURL is not valid: " + e);
            }

            return;
        }


        // Otherwise show the redirect location, absolute or relative to the document base
        try
        {
            // The redirect location is tried first as an absolute URL. A relative one like
            // results.html throws MalformedURLException and is tried again relative to the
            // document base.
            URL url = new URL( ((FileUploader)transfer).redirectLocation );
            if (transfer.isDebug()) {
                System.out.println("URL for results display: " + url.toString());
            }
            ac.showDocument(url);
        } catch (MalformedURLException m1)
        {
            try
            {
                URL url = new URL(client.getDocumentBase(), ((FileUploader)transfer).redirectLocation);

                if (transfer.isDebug()) {
                    System.out.println("URL for results display: " + url.toString());
                }

                ac.showDocument(url);

            } catch (MalformedURLException m2)
            {
                // invalid redirect location
                System.err.println("Redirection URL is not valid: E1: " + m1 + " E2: " + m2);
            }

        }

    }

    private void buildLayout()
    {
        // The grid has six rows, or seven when the remaining-time label is shown, matching the
        // rows added below in order. remainingTimeLabel stays null when hidden, and updateDisplay
        // checks the same flag before using it.
        if(((TransferApplet) client).hideRemainingTime)
            setLayout(new GridLayout(6, 1));
        else
            setLayout(new GridLayout(7, 1));

        currentUrlLabel = new Label("Current URL: ");
        add(currentUrlLabel);

        fileNameLabel = new Label("Current filename: ");
        add(fileNameLabel);

        fileCountLabel = new Label("File ");
        add(fileCountLabel);

        Container buttonPanel = new Panel();
        buttonPanel.setLayout(new FlowLayout());
        pauseButton = new Button("Pause");
        buttonPanel.add(pauseButton);
        // The Cancel button is not kept in a field, because handleEvent recognizes it by its label
        // text.
        Button cancelButton = new Button("Cancel");
        buttonPanel.add(cancelButton);
        add(buttonPanel);

        fileProgressLabel = new Label("File %: ");
        add(fileProgressLabel);

        totalProgressLabel = new Label("Total %: ");
        add(totalProgressLabel);

        if(!((TransferApplet) client).hideRemainingTime)
        {
            remainingTimeLabel = new Label("Estimated approximate remaining time: ");
            add(remainingTimeLabel);
        }

        // The time estimate counts from here, so any delay before the first bytes arrive is
        // included.
        startTime = System.currentTimeMillis();
        pack();
        if (visible)
        {
            this.show();
        }
    }

    private void updateDisplay()
    {
        // Update file title information
        if (transfer.getCurrentFileNumber() != fileNumber)
        {
            fileNumber = transfer.getCurrentFileNumber();
            fileSize = transfer.getCurrentFileSize();
            fileNameLabel.setText("Current filename: "+transfer.getCurrentFileName());
            currentUrlLabel.setText("Current URL: "+transfer.getCurrentUrl());
            fileCountLabel.setText("File "+transfer.getCurrentFileNumber()+" of "+transfer.getFileCount());
        }

        // Update file progress bar
        if (fileSize > 0)
        {
            // Integer percentage. Example: 1536 of 4096 bytes gives 153600 / 4096 = 37.
            fileProgressLabel.setText("File %: "+(transfer.getFileBytes()*100)/fileSize);
        }

        // Update total progress bar
        if (totalSize > 0)
        {
            totalProgressLabel.setText("Total %: "+(transfer.getBytesDone()*100)/totalSize);
        } else
        {
            // Until the total is positive it is fetched again on each poll, and the total label
            // keeps its previous text.
            totalSize = transfer.getTotalSize();
        }

        // Skipped in state 5 and before any byte is done, which also keeps the division below from
        // using a zero byte count.
        if(!((TransferApplet) client).hideRemainingTime && (transfer.getState() != 5) && transfer.getBytesDone() > 0)
        {
            // Here we predict the arrival of end of transfer considering previous delay.
            // The solution is not accurate as bandwidth may vary and transfer may be completed before
            // given time period.
            int sec = Math.round((System.currentTimeMillis()-startTime)/1000 * (((float) totalSize / transfer.getBytesDone()) - 1));
            // sec is the elapsed whole seconds times (total / done - 1), and the integer /1000
            // makes the first second count as 0. Example: 20 s elapsed with a quarter done gives
            // 20 * (4 - 1) = 60.
            String otherSec = "";

            // Rounds up into coarse steps. Up to 10 s is shown exactly, under 50 s in tens of
            // seconds, under 600 s in whole minutes, under an hour in ten-minute steps, and beyond
            // that in hours. Examples: 37 gives 40 sec., and 60 gives 60/60 + 1 = 2 min.
            if(sec <=10)
              otherSec += (sec + " sec.");
            else if(sec < 50)
              otherSec += ((sec / 10 + 1) * 10 + " sec.");
            else if(sec < 600)
              otherSec += (sec/60 + 1) + " min.";
            else if(sec < 3600)
              otherSec += ((sec / 600 + 1) * 10 + " min.");
            else
              otherSec += (sec/3600 + 1) + " hours.";
            remainingTimeLabel.setText("Estimated approximate remaining time: " + otherSec );
        }
        // Resize the window to fit the labels.
        pack();
    }

    /**
     * Buttons are matched by their label text, which is why pausing renames the button to Resume.
     * Closing the window also cancels. Every event still goes to Frame's default handling.
     */
    public boolean handleEvent(Event evt)
    {
        if (evt.id == Event.ACTION_EVENT)
        {
            String action = (String) evt.arg;
            if (action.equals("Pause"))
            {
                pauseTransfer();
            } else if (action.equals("Resume"))
            {
                resumeTransfer();
            } else if (action.equals("Cancel"))
            {
                cancelTransfer();
            }
        } else if (evt.id == Event.WINDOW_DESTROY)
        {
            cancelTransfer();
        }
        return super.handleEvent(evt);
    }

    private void pauseTransfer()
    {
        pauseButton.setLabel("Resume");
        transfer.pause();
        pauseTime = System.currentTimeMillis();
    }

    private void resumeTransfer()
    {
        pauseButton.setLabel("Pause");
        transfer.resume();
        // Moves startTime later by the paused time. Example: a 30 s pause shifts it by 30000 ms,
        // so the estimate ignores the pause.
        startTime += System.currentTimeMillis() - pauseTime;
    }

    private void cancelTransfer()
    {
        transfer.cancel();
    }

      // Writes the page in pieces, splitting inside every SCRIPT and LINK keyword
      private synchronized void writeHtmlChunks(JSObject doc, String  resPage)
      {

          String s     = resPage;
          // Keywords are searched in an uppercase copy so any letter case matches, and the copy is
          // rebuilt after each cut so it stays aligned with s.
          String sdown = s.toUpperCase();

          int	stags;
          int	ltags;
          int   newslash;
          boolean finished = false;
          Object[] res = {"nothing"};

          // Each pass writes the text up to three characters into the earliest SCRIPT or LINK and
          // keeps the rest, so no keyword reaches document.write whole. Example:
          // <script>x</script> is written as <scr, then ipt>x</scr, then ipt>.
          while(!finished)
          {
              stags = sdown.indexOf("SCRIPT");
              ltags = sdown.indexOf("LINK");
              if(ltags == -1 && stags == -1)
              {
                  // With no keyword left, the remainder is written in one call, even when it is
                  // empty.
                  if(!finished)
                  {
                      res[0] = s;
                      doc.call( "write", res );
                  }
                  break;
              }
              else
              {
                  if(stags == -1 && ltags != -1)
                  {
                    newslash = ltags + 3;
                    String first  = s.substring(0,newslash);
                    String second = s.substring(newslash,s.length());
                    s     = second;
                    sdown = s.toUpperCase();
                    res[0] = first;
                    doc.call( "write", res );
                  }
                  else
                  {
                  if(stags != -1 && ltags == -1)
                  {
                    newslash = stags + 3;
                    String first  = s.substring(0,newslash);
                    String second = s.substring(newslash,s.length());
                    s     = second;
                    sdown = s.toUpperCase();
                    res[0] = first;
                    doc.call( "write", res );
                  }
                  else
                  {
                  // When both keywords occur, the earlier one is cut first; they cannot start at
                  // the same index, so the else branch handles LINK coming first.
                  if(stags < ltags)
                  {
                    newslash = stags + 3;
                    String first  = s.substring(0,newslash);
                    String second = s.substring(newslash,s.length());
                    s     = second;
                    sdown = s.toUpperCase();
                    res[0] = first;
                    doc.call( "write", res );
                  }
                  else
                  {
                    newslash = ltags + 3;
                    String first  = s.substring(0,newslash);
                    String second = s.substring(newslash,s.length());
                    s     = second;
                    sdown = s.toUpperCase();
                    res[0] = first;
                    doc.call( "write", res );
                  }
                  }
                  }
              }
          }

      }

    /**
     * These synchronized getters read the engine's live values, not the fileSize and totalSize
     * this window caches.
     */
    public synchronized String getCurrentUrl() { return transfer.getCurrentUrl().toString(); }

    public synchronized boolean  isRunning() { return running ; }

    public synchronized long        getFileBytes() { return transfer.getFileBytes(); }
    public synchronized long        getFileSize() { return (transfer.getCurrentFileSize());  }
    public synchronized long        getTotalBytes() {return (transfer.getBytesDone());  }
    public synchronized long        getTotalSize()  {return (transfer.getTotalSize());  }
    public synchronized long        getFileCount() {return (transfer.getFileCount());  }
    public synchronized long        getFileNumber() {return (transfer.getCurrentFileNumber());  }
    public synchronized String  getFileName()   {return (transfer.getCurrentFileName());  }
}
