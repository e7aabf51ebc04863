/*
 * A DocumentAction is a menu action that opens one document. A PDF document goes to the PDF viewer
 * together with the stub. Any other document is fetched on its own thread, which shows a progress
 * window while chunks arrive. That thread then treats the result as a URL and passes it to an
 * external browser command.
 */
package com.sun.awc.mc.document.client;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DownloadListener;
import com.sun.awc.pdfviewer.PDFViewer;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class DocumentAction extends AbstractAction {

    private DocumentInfo doc;
    private DocumentServiceStub stub;

    public DocumentAction(DocumentServiceStub dss, DocumentInfo doc) {
        super(doc.getName());
        this.doc = doc;
	this.stub = dss;
    }

    public void actionPerformed(ActionEvent evt) {
        String mimetype = doc.getTypeDescription();
        // The mime type must not be null, because equals is called on it directly.
        if (mimetype.equals("application/pdf")) {
	    PDFViewer.launchViewer(stub, doc);
        } else {
	    // getData blocks until the download ends, so the wait runs on a separate thread and not on
	    // the caller's thread.
	    new DownloadHandler(this).start();
        }
    }

    /**
     * This thread is responsible for waiting for a download to complete,
     * and then to call the appropriate document viewer with the downloaded
     * object.
     */
    static class DownloadHandler extends Thread implements
			DownloadListener {
	JFrame jf;
	JLabel kin;
	JProgressBar progress;
	private final DocumentAction action;

	DownloadHandler(DocumentAction action) {
	    this.action = action;
	}

	public void run() {
	    // This handler is passed as the listener, so chunks come back through chunkReceived and
	    // completion or error comes back through downloadComplete or downloadError.
	    Object data = action.doc.getData(this);
	    // and now we have the document.
	    action.openDocument(data);
	}

	public void downloadComplete() {
	    // jf is null when no chunk ever arrived, for example when the data was local, so there may
	    // be no window to dispose.
	    if (jf != null) jf.dispose();
	}

	public void downloadError(String msg) {
	    if (jf != null) jf.dispose();
	}

	/**
	 * amt is first turned into KB. More than 1024 KB is shown as MB, and more than 1048576 KB is
	 * shown as GB. The result is cut, not rounded: two decimals below 10, one decimal below 100,
	 * and a whole number above that. For example, 5000 gives 4.8828 KB, which is cut to 4.88KB.
	 */
	public String getByteSize(int amt) {
	    /* assume amt is Bytes. */
	    if (amt < 1024) return amt+" Bytes";
	    float famt = amt/1024.0f;
	    String suffix;
	    if (famt > 1048576f) {
		famt /= 1048576f;
		suffix = "GB";
	    } else if (famt > 1024f) {
		famt /= 1024f;
		suffix = "MB";
	    } else suffix = "KB";

	    if (famt >= 100) {
		return ((int)famt)+suffix;
	    } else if (famt >= 10) {
		return (((int)(famt*10.0f))/10.0f)+suffix;
	    } else {
		return (((int)(famt*100.0f))/100.0f)+suffix;
	    }
	}
	    
	public void chunkReceived(byte[]buf, int start, int len, int tot) {
	    // The window is built lazily on the first chunk, using tot as the maximum of the progress
	    // bar.
	    if (jf == null) {
		jf = new JFrame("Downloading");
		this.progress = new JProgressBar(0, tot);
		Container cp = jf.getContentPane();
		cp.add(new JLabel("Downloading "+action.doc.getName()), "North");
		cp.add(this.progress, "Center");
		kin = new JLabel("0.0KB of "+getByteSize(tot));
		cp.add(kin, "South");
		jf.pack();
		jf.show();
	    }
	    // start+len is the end offset of the latest chunk, which is used as the count of bytes
	    // received so far.
	    kin.setText(getByteSize(start+len)+" of "+getByteSize(tot));
	    progress.setValue(start+len);
	}
    }

    /**
     * Opens the downloaded document in a browser.
     */
    private void openDocument(Object data) {
	launchBrowser(data);
    }

    public void launchBrowser(Object data) {
        // The data must be a URL or null. Any other type makes this cast throw a
        // ClassCastException.
        URL url = (URL) data;
        Runtime runTime = Runtime.getRuntime();
        if (url != null) {
            String unixString = "netscape -noraise -remote OpenURL(" + url
                    + ",new-window)";
            String windowsString = "netscape " + url;
            try {
                // A "/" file separator selects the Unix-style remote-open command. Any other
                // separator selects the plain command.
                if (System.getProperty("file.separator").equals("/")) {
                    runTime.exec(unixString);
                } else {
                    runTime.exec(windowsString);
                }
            } catch (IOException e) {
                // A failed launch is only printed, and no error reaches the user interface.
                System.out.println("exception " + e);
            }
        }
    }
}
