/*
 * Progress window for a running transfer, plus the code that shows the server's response once it
 * ends. The constructor builds the labels and buttons and starts the elapsed-time clock. run polls
 * the TransferEngine every 500 ms, refreshing labels through updateDisplay until the engine
 * reaches a stop state, while the Pause, Resume and Cancel buttons act on the engine through
 * handleEvent. When polling ends the window is disposed and the response is either written into a
 * browser document through JSObject or opened with AppletContext.showDocument. The client is cast
 * to TransferApplet and the engine to UploadWorker, so both must be of those types.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.javascript.JSObject;

/**
 * Allows Filetransfer to run in the background while monitoring the
 * status...
 */
public class StatusWindow extends Frame implements Runnable
{
    private TransferEngine m_transfer = null;
    private UploadClient m_client = null;

    private Button m_pauseBtn = null;
    private Label m_urlTextField = null;
    private Label m_filenameTextField = null;
    private Label m_fileProgressTextField = null;
    private Label m_totalProgressTextField = null;
    private Label m_fileCountLabel = null;

    /**
     * m_totalBytes stays 0 until updateDisplay first copies getContentLength into it; m_fileBytes
     * is reloaded whenever the file index changes.
     */
    private long m_totalBytes;
    private long m_fileBytes;

    /**
     * Last getProgress value seen; a change triggers reloading of the per-file labels.
     */
    private int m_lastFileIndex = 0;
    private boolean m_display = false;

    private Label m_remainingTimeTextField = null;
    /**
     * Set in buildLayout and moved forward by each pause's length in resumeTransfer;
     * m_pauseStartTime records when the last pause began.
     */
    private long m_startTime;
    private long m_pauseStartTime;
    /**
     * True only while run is inside its polling loop; read through isRunning.
     */
    private boolean m_running = false;

    /**
     * Gets the current index of the file being transferred
     *
     * @return The file index count 
     */
    public synchronized long getCurrentFileNumber()
    {
        // Returns getProgress, the same index updateDisplay shows as the current file number.
        return m_transfer.getProgress();
    }

    /**
     * To update the display.
     */
    private void updateDisplay()
    {
        // Per-file values are refreshed only when getProgress changes, so size, name and URL are
        // read once per file.
        if (m_transfer.getProgress() != m_lastFileIndex) {
            m_lastFileIndex = m_transfer.getProgress();
            m_fileBytes = m_transfer.getTotalSize();
            m_filenameTextField.setText("Current filename: " + m_transfer.getSourceName());
            m_urlTextField.setText("Current URL: " + m_transfer.getConnectedUrl());
            // The total shown after "of" is the engine's getErrorCode value, the same value
            // getFileCount returns.
            m_fileCountLabel.setText("File " + m_transfer.getProgress() + " of " + m_transfer.getErrorCode());
        }
        // Integer math: 250 of 1000 bytes sent gives "File %: 25"; the guard skips the division
        // until a file size is known.
        if (m_fileBytes > 0)
            m_fileProgressTextField.setText("File %: " + m_transfer.getBytesSent() * 100 / m_fileBytes);
        // The total size is copied from getContentLength only while m_totalBytes is still 0, so
        // the first poll that finds it sets it and later polls show the percentage.
        if (m_totalBytes > 0)
            m_totalProgressTextField.setText("Total %: " + m_transfer.getBytesTransferred() * 100 / m_totalBytes);
        else
            m_totalBytes = m_transfer.getContentLength();

		// show the estimated remaining time
		if (!((TransferApplet)m_client).m_hideRemainingTime &&
					m_transfer.getState() != 5 &&
					m_transfer.getBytesTransferred() > 0)
		{
			// Estimate = whole elapsed seconds × (total / transferred − 1); for example 30 s
			// elapsed with 250 of 1000 bytes done gives 30 × 3 = 90 s. Elapsed milliseconds are
			// divided by 1000 as a long first, so fractions of a second are dropped. The estimate
			// is skipped while getState returns 5 or before any byte has moved.
			int i = Math.round((System.currentTimeMillis() - m_startTime) / 1000L *
						((float)m_totalBytes / m_transfer.getBytesTransferred() - 1.0F));
			String s = "";
			// Rounded into coarse steps: up to 10 s exact; under 50 s up to the next ten (23
			// becomes 30); under 600 s whole minutes plus one (90 becomes 2 min.); under 3600 s
			// tens of minutes plus ten (1500 becomes 30 min.); otherwise hours plus one.
			if (i <= 10)
				s = (new StringBuffer()).append(i).append(" sec.").toString();
			else
			if (i < 50)
				s = (new StringBuffer()).append((i / 10 + 1) * 10).append(" sec.").toString();
			else
			if (i < 600)
				s = (new StringBuffer()).append(i / 60 + 1).append(" min.").toString();
			else
			if (i < 3600)
				s = (new StringBuffer()).append((i / 600 + 1) * 10).append(" min.").toString();
			else
				s = (new StringBuffer()).append(i / 3600 + 1).append(" hours.").toString();
			m_remainingTimeTextField.setText((new StringBuffer()).append("Estimated approximate remaining time: ").append(s).toString());
		}
        // pack runs on every poll so the window resizes to fit the changed label text.
        pack();
    }

    /**
     * Instantiates a new <code>StatusWindow</code> with the specified
     * <code>TransferEngine</code>.
     *
     * @param _transfer A <code>TransferEngine</code> object which handles the actual file transferring process
     * @param _client The <code>UploadClient</code> that call this constructor
     * @param _display Flag indicating whether the <code>StatusWindow</code>'s UI shall be displayed
     */
    public StatusWindow(TransferEngine _transfer, UploadClient _client, boolean _display)
    {

        super("Transfer Status");
        m_transfer = _transfer;
        m_client = _client;
        m_display = _display;
        // Building the layout here also starts the clock and, when _display is true, shows the
        // window at once.
        buildLayout();
    }

    /**
     * Monitors the status of the <code>StatusWindow</code>
     *
     * @return <code>true</code> if the <code>StatusWindow</code> is still working, <code>false</code> otherwise
     */
    public synchronized boolean isRunning()
    {
        return m_running;
    }

    /**
     * Gets the current file being transferred.
     *
     * @return The name of the file being transferred
     */
    public synchronized String getCurrentFileName()
    {
        return m_transfer.getSourceName();
    }

    /**
     * Pause the transferring.
     */
    private void pauseTransfer()
    {
        // The button's label doubles as its state: handleEvent chooses pause or resume by the
        // label text, so it must change here.
        m_pauseBtn.setLabel("Resume");
        m_transfer.pause();
        m_pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Cancel the transferring.
     */
    private void cancelTransfer() {
        m_transfer.cancel();
    }

	/**
     * Writes the HTML output to the document in pieces, splitting it
	 * three characters into each SCRIPT or LINK tag name.
     */
    private synchronized void writeProgressiveHtml(JSObject jsobject, String _html)
    {
        // The uppercase copy s1 is kept in step with s so the search ignores case while the cut is
        // made in the original text. Each pass writes everything up to three characters into the
        // earliest SCRIPT or LINK and keeps the rest, so no single write call carries either whole
        // word. Example: "<a><script>x" finds SCRIPT at 4, writes "<a><scr", then writes "ipt>x"
        // on the next pass.
        String s = _html;
        String s1 = s.toUpperCase();
        boolean finished = false;

        Object aobj[] = { "nothing" };
        while(!finished) {
            int i = s1.indexOf("SCRIPT");
            int j = s1.indexOf("LINK");
            // With no match left the remainder is written whole and the loop ends; every other
            // branch shortens s, so the loop always finishes.
            if (j == -1 && i == -1) {
                aobj[0] = s;
                jsobject.call("write", aobj);
                finished = true;
            } else
            if (i == -1 && j != -1) {
                j += 3; // skip 3 chars
                String s2 = s.substring(0, j);
                s = s.substring(j, s.length());
                s1 = s.toUpperCase();
                aobj[0] = s2;
                jsobject.call("write", aobj);
            } else
            if (i != -1 && j == -1) {
                i += 3; // skip 3 chars
                String s2 = s.substring(0, i);
                s = s.substring(i, s.length());
                s1 = s.toUpperCase();
                aobj[0] = s2;
                jsobject.call("write", aobj);
            } else
            if (i < j) {
                i += 3; // skip 3 chars
                String s2 = s.substring(0, i);
                s = s.substring(i, s.length());
                s1 = s.toUpperCase();
                aobj[0] = s2;
                jsobject.call("write", aobj);
            } else {
                j += 3; // skip 3 chars
                String s2 = s.substring(0, j);
                s = s.substring(j, s.length());
                s1 = s.toUpperCase();
                aobj[0] = s2;
                jsobject.call("write", aobj);
            }
        }
    }

    /**
     * Gets the current URL being transferred.
     *
     * @return The URL of file being transferred
     */
    public synchronized String getCurrentUrl()
    {
        return m_transfer.getConnectedUrl().toString();
    }

    /**
     * Resume a pause transferring.
     */
    private void resumeTransfer()
    {
        m_pauseBtn.setLabel("Pause");
        m_transfer.resume();
        // Adding the paused duration to m_startTime keeps the remaining-time estimate from
        // counting time spent paused.
        m_startTime += System.currentTimeMillis() - m_pauseStartTime;
    }

    /**
     * Gets the total number of bytes in the transfering files.
     *
     * @return The total bytes involves in the transfering session
     */
    public synchronized long getTotalBytes()
    {
        return m_transfer.getContentLength();
    }

    /**
     * Builds the layout of the <code>StatusWindow</code>.
     */
    private void buildLayout()
    {
        // One grid row per component added below: three labels, the button panel, two progress
        // labels and, unless the remaining time is hidden, one more label, giving 6 or 7 rows.
        if (((TransferApplet)m_client).m_hideRemainingTime)
            setLayout(new GridLayout(6, 1));
        else
            setLayout(new GridLayout(7, 1));
        m_urlTextField = new Label("Current URL: ");
        add(m_urlTextField);
        m_filenameTextField = new Label("Current filename: ");
        add(m_filenameTextField);
        m_fileCountLabel = new Label("File ");
        add(m_fileCountLabel);
        Panel pan = new Panel();
        pan.setLayout(new FlowLayout());
        m_pauseBtn = new Button("Pause");
        pan.add(m_pauseBtn);
        pan.add(new Button("Cancel"));
        add(pan);
        m_fileProgressTextField = new Label("File %: ");
        add(m_fileProgressTextField);
        m_totalProgressTextField = new Label("Total %: ");
        add(m_totalProgressTextField);
        // When hidden, m_remainingTimeTextField stays null; updateDisplay checks the same flag
        // before touching it.
        if (!((TransferApplet)m_client).m_hideRemainingTime)
        {
            m_remainingTimeTextField = new Label("Estimated approximate remaining time: ");
            add(m_remainingTimeTextField);
        }
        m_startTime = System.currentTimeMillis();
        pack();
        if (m_display)
            show();
    }

    /**
     * Gets the number of file being transfered.
     *
     * @return The file count
     */
    public synchronized long getFileCount()
    {
        return m_transfer.getErrorCode();
    }

    /**
     * Monitors the transfer and displays the response when it ends.
     */
    public void run()
    {
        // winjso is the applet's window and jso the document the response is written to; both stay
        // null when JSObject output is off or the engine's redirected flag is set.
        JSObject winjso = null;
        JSObject jso = null;
        if (m_client.getJsSupported() && !((UploadWorker) m_transfer). redirected)
        {
            winjso = JSObject.getWindow((java.applet.Applet) m_client);
            String target = m_client.getTarget();
            // A non-empty target names a frame reached from window.top; if that lookup throws,
            // output goes to the applet's own document instead.
            if((target != null) && (target.length() > 0))
            {
                 try
                 {
                         JSObject newwin = (JSObject)winjso.getMember("top");
                         jso = (JSObject)newwin.getMember(target);
                         jso = (JSObject)jso.getMember("document");
                 }
                 catch (Exception e)
                 {
                     jso = (JSObject)winjso.getMember("document");
                     if(m_transfer.isDebug())
                         System.out.println("Target: " + target + " is invalid, sending to current window.");
                 }
            }
            else
            {
                try
                {
                    jso = (JSObject)winjso.getMember("document");
                }
                catch (Throwable e)
                {
                    if(m_transfer.isDebug())
                        System.out.println("Target: " + target + " is invalid.");
                }
            }

            // With progressive rendering the target document is opened now and a BASE HREF
            // pointing at the post URL is written first, so relative links in the response resolve
            // against that URL; the expires META is written with it.
            if (m_client.getUseProgressiveRendering())
            {
                try
                {
                    jso.call("open",null);
                    Object aobj[] = { "nothing" };
                    aobj[0] = "<BASE HREF=\"" + ((UploadWorker) m_transfer).getPostUrl().toString() + "\">\n<META HTTP-EQUIV=\"expires\" CONTENT=\"0\">\n";
                    jso.call("write", aobj);
                }
                catch (Throwable t)
                {
                    if(m_transfer.isDebug())
                       System.out.println("Error write to target: " + t);
                }
            }
        }

		try
		{
	        // Polling continues until getState returns 1, 2, 3 or 6. Each pass sleeps 500 ms,
	        // refreshes the labels and, with progressive rendering, writes whatever page text
	        // getProtocolName returns at that moment. Any exception, including an interrupt of the
	        // sleep, ends polling.
	        while (m_transfer.getState() != 1 &&
    	           m_transfer.getState() != 6 &&
        	       m_transfer.getState() != 2 &&
            	   m_transfer.getState() != 3)
	        {
    	        m_running = true;
        	    Thread.sleep(500);
			    updateDisplay();
				if (m_client.getUseProgressiveRendering() &&
    	            m_client.getJsSupported() &&
        	        !((UploadWorker) m_transfer).redirected)
	            {
    	            String page = m_transfer.getProtocolName();
        	        if(page.length() > 0 && jso != null)
            	    {
        	            writeProgressiveHtml(jso, page);
            	    }
            	}
        	}
        }
        catch (Exception e)
        {
            if (m_transfer.isDebug())
                System.out.println("Status Windows Error " + e);
        }
        // The window closes whether the loop ended normally or by exception.
        m_running = false;
        dispose();

        // Go to the final URL if one is set
        if ((((UploadWorker) m_transfer). getFormName().length() > 0) &&
             m_client.getJsSupported() && winjso != null)
        {
            // When getFormName is non-empty, getJsSupported is true and the applet's window was
            // obtained, the applet's own document is sent to that location and no response text
            // is written.
            try
            {
                JSObject locdoc = (JSObject)winjso.getMember("document");
                locdoc.setMember("location", ((UploadWorker) m_transfer). getFormName());
            }
            catch(Throwable t)
            {
                if(m_transfer.isDebug())
                    System.out.println("Goto FinalURL Error " + t);
            }
            return;
        }

        // Without progressive rendering the document is opened and the same BASE and META header
        // is written only now, after the transfer has ended.
        if(!m_client.getUseProgressiveRendering() &&
            m_client.getJsSupported() &&
                !((UploadWorker) m_transfer).redirected)
        {
            try
            {
                 jso.call("open",null);
                 Object aobj[] = { "nothing" };
                 aobj[0] = "<BASE HREF=\"" + ((UploadWorker) m_transfer).getPostUrl().toString() + "\">\n<META HTTP-EQUIV=\"expires\" CONTENT=\"0\">\n";
                 jso.call("write", aobj);
             }
             catch (Throwable t)
             {
                 if(m_transfer.isDebug())
                     System.out.println("Error writing to target: " + t);
             }
        }

        if (m_client.getJsSupported() &&
            !((UploadWorker) m_transfer). redirected)
        {
            try
            {
                // Any page text still pending is written, then every value in the engine's
                // attributes table is assigned to document.cookie of the applet's own window, one
                // value per assignment, before the target document is closed.
                String page = m_transfer.getProtocolName();
                if(page.length() > 0)
                {
                    writeProgressiveHtml(jso, page);
                }
                Hashtable h = m_transfer.getAttributes();
                JSObject docjso = (JSObject)winjso.getMember("document");
                Enumeration e = h.elements();
                while (e.hasMoreElements())
                {
                    docjso.setMember("cookie", (String)e.nextElement());
                }
                jso.call("close",null);
            }
            catch(Throwable t)
            {
                if(m_transfer.isDebug())
                    System.out.println("Output Response Page Error " + t);
            }
            return;
        } else
        {
            // not using JavaScript, using showDocument
            AppletContext context = m_client.getAppletContext();
            // When JSObject output is off or a redirect was flagged, the browser is sent to the
            // getFormName value if it is non-empty, otherwise to redirectUrl.
            if ((((UploadWorker) m_transfer). getFormName().length() > 0))
            {
                try
                {
                   // A relative value is resolved against the document base; a failure prints a message.
                   URL url = new URL(m_client.getDocumentBase(), ((UploadWorker) m_transfer). getFormName());
                   if(m_transfer.isDebug())
                       System.out.println("URL for results display (using FinalURL parameter): " + url.toString());
                   context.showDocument(url);
                }
                catch (Exception e)
                {
                    System.err.println("Final URL is not valid: " + e);
                }
            }
            else
            {
                try
                {
                    // redirectUrl is tried as an absolute URL and then relative to the document
                    // base; if both fail only a message is printed.
                    URL url = new URL(((UploadWorker) m_transfer).redirectUrl);
                    if(m_transfer.isDebug())
                        System.out.println("URL for results display: " + url.toString());
                    context.showDocument(url);
                }
                catch (MalformedURLException e1)
                {
                    //Try our baseurl.
                    try
                    {
                        URL url = new URL(m_client.getDocumentBase(), ((UploadWorker) m_transfer).redirectUrl);
                        if(m_transfer.isDebug())
                            System.out.println("URL for results display: " + url.toString());
                        context.showDocument(url);
                    }
                    catch (MalformedURLException e2)
                    {
                        System.err.println("Redirection URL is not valid: E1: " + e1
                                + " E2: " + e2);
                    }
                }
            }
        }
    }

    /**
     * Handles the events from the UI.
     */
    public boolean handleEvent(Event _ev)
    {
        // Action events carry the button label in arg, so the label text picks the action, and
        // closing the window cancels the transfer. The event is always passed on to Frame's own
        // handler as well.
        if(_ev.id == Event.ACTION_EVENT)
        {
            String s = (String)_ev.arg;
            if(s.equals("Pause"))
                pauseTransfer();
            else
            if(s.equals("Resume"))
                resumeTransfer();
            else
            if(s.equals("Cancel"))
                cancelTransfer();
        } else
        if(_ev.id == Event.WINDOW_DESTROY)
            cancelTransfer();
        return super.handleEvent(_ev);
    }

    /**
     * Gets the total number of bytes has been transfer so far.
     *
     * @return Total bytes transfered so far
     */
    public synchronized long getTotalTransferred()
    {
        return m_transfer.getBytesTransferred();
    }

    /**
     * Gets the number of bytes that are going to be transferred for the current file.
     *
     * @return Bytes number
     */
    public synchronized long getFileSize()
    {
        return m_transfer.getTotalSize();
    }

    /**
     * Gets the number of bytes of the current file transferred so far.
     *
     * @return Bytes number
     */
    public synchronized long getFileTransferred()
    {
        return m_transfer.getBytesSent();
    }

}
