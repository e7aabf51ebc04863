/*
 * Renders the pages of a PDF with PDFBox in a Swing window and, for a shared PageableDocument,
 * keeps the shown page in step with other users. launchViewer loads the bytes on a worker thread
 * and builds the frame on the Swing thread. The constructor joins the document and registers as
 * its PageListener, and the close handler leaves and unregisters. Listener callbacks record
 * viewers or the presenter and queue this object's run, which follows another user's presentation
 * or refreshes the status line.
 */
package com.sun.awc.pdfviewer;

import com.sun.awc.mc.User;
import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.client.DocumentServiceStub;
import com.sun.awc.mc.document.pageable.PageListener;
import com.sun.awc.mc.document.pageable.PageableDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Shows the pages of a PDF document.  On a shared PageableDocument it
 * joins the document's users, reports its page, can present, and
 * follows the page of whoever presents.
 */
public class PDFViewer extends JFrame
	implements ActionListener, PageListener, Runnable {

    PDDocument pdf;
    PDFRenderer renderer;
    PageableDocument shared;
    String myID;
    /**
     * ID last passed to presenterChanged, null until then; written on the connection's thread and
     * read by run on the Swing thread.
     */
    String presenter;
    /**
     * Synchronized because the callbacks add and remove IDs on the connection's thread while
     * showStatus reads the size on the Swing thread.
     */
    Set viewers = Collections.synchronizedSet(new HashSet());
    /**
     * Zero-based index of the shown page; a PDF with no pages keeps -1 because showPage(0) returns
     * early.
     */
    int page = -1;

    JLabel view = new JLabel();
    JLabel status = new JLabel();
    JButton previous = new JButton("Previous");
    JButton next = new JButton("Next");
    JToggleButton present = new JToggleButton("Present");

    /**
     * Opens a window on the document's PDF data (its bytes), fetched on
     * a thread of its own; a document without data asks for a local file.
     */
    public static void launchViewer(final DocumentServiceStub stub,
				    final DocumentInfo doc) {
	new Thread() {
	    public void run() {
		try {
		    byte[] bits = (byte[])doc.getData(null);
		    if (bits == null) bits = chooseFile();
		    if (bits == null) return;
		    final PDDocument pdf = Loader.loadPDF(bits);
		    // Only the frame is built on the Swing thread; parsing the PDF stays on this worker
		    // thread.
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    new PDFViewer(stub, doc, pdf);
			}
		    });
		} catch(Exception e) {
		    System.out.println("Problems opening '"+doc.getName()+"':");
		    System.out.println(e);
		}
	    }
	}.start();
    }

    static byte[] chooseFile() throws Exception {
	final JFileChooser chooser = new JFileChooser();
	// A one-slot array lets the inner Runnable hand back the dialog result, which is set before
	// invokeAndWait returns.
	final int[] answer = new int[1];
	SwingUtilities.invokeAndWait(new Runnable() {
	    public void run() {
		answer[0] = chooser.showOpenDialog(null);
	    }
	});
	if (answer[0] != JFileChooser.APPROVE_OPTION) return null;
	return Files.readAllBytes(chooser.getSelectedFile().toPath());
    }

    PDFViewer(DocumentServiceStub stub, DocumentInfo doc, PDDocument pdf) {
	super(doc.getName());
	this.pdf = pdf;
	renderer = new PDFRenderer(pdf);
	JPanel buttons = new JPanel();
	buttons.add(previous);
	buttons.add(next);
	previous.addActionListener(this);
	next.addActionListener(this);
	// Without a PageableDocument and a stub the viewer is local: no Present button, and shared
	// stays null.
	if (doc instanceof PageableDocument && stub != null) {
	    shared = (PageableDocument)doc;
	    myID = stub.getMe().getID();
	    buttons.add(present);
	    present.addActionListener(this);
	    shared.join(stub.getMe());
	    shared.addPageListener(this);
	}
	getContentPane().add(buttons, "North");
	getContentPane().add(new JScrollPane(view), "Center");
	getContentPane().add(status, "South");
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    public void windowClosed(WindowEvent evt) {
		if (shared != null) {
		    shared.leave();
		    shared.removePageListener(PDFViewer.this);
		}
		try {
		    // Releases the PDFBox document once the window is disposed; a failure to close is
		    // ignored.
		    PDFViewer.this.pdf.close();
		} catch(IOException ioe) { }
	    }
	});
	showPage(0);
	pack();
	setVisible(true);
    }

    void showPage(int n) {
	// Out-of-range requests are ignored, e.g. Previous on page 0 asks for -1, so page stays put
	// and nothing is reported.
	if (n < 0 || n >= pdf.getNumberOfPages()) return;
	try {
	    view.setIcon(new ImageIcon(renderer.renderImage(n)));
	} catch(IOException ioe) {
	    System.out.println(ioe);
	}
	page = n;
	// Reports the new page to the shared document whenever it changes here, including when
	// following a presenter.
	if (shared != null) shared.setPage(n);
	showStatus();
    }

    void showStatus() {
	String text = "page "+(page+1)+" of "+pdf.getNumberOfPages();
	if (shared != null) {
	    User user = presenter == null ? null : shared.getUser(presenter);
	    if (user != null) text += ", presented by "+user.getDisplayName();
	    text += ", "+viewers.size()+" viewing";
	}
	status.setText(text);
    }

    public void actionPerformed(ActionEvent evt) {
	if (evt.getSource() == previous) {
	    showPage(page - 1);
	} else if (evt.getSource() == next) {
	    showPage(page + 1);
	} else {
	    // The only other source is the Present toggle, which gets this listener only when shared
	    // is set.
	    shared.setPresenting(present.isSelected());
	}
    }

    /**
     * On the Swing thread, after any change to the shared document:
     * follows another user's presentation.
     */
    public void run() {
	// Read once into a local, since presenterChanged may replace the field concurrently.
	String id = presenter;
	// Another user's presentation clears our Present toggle and moves us to their page: a
	// presenter on page 4 while we show 2 calls showPage(4), which also refreshes the status.
	if (id != null && !id.equals(myID)) {
	    present.setSelected(false);
	    int presented = shared.getUserPage(id);
	    if (presented >= 0 && presented != page) {
		showPage(presented);
		return;
	    }
	}
	showStatus();
    }

    /* From PageListener, called on the connection's thread. */
    public void userJoined(User ui) {
	viewers.add(ui.getID());
	SwingUtilities.invokeLater(this);
    }

    public void userLeft(String id) {
	viewers.remove(id);
	SwingUtilities.invokeLater(this);
    }

    public void presenterChanged(String id) {
	presenter = id;
	SwingUtilities.invokeLater(this);
    }

    /**
     * The page argument is unused; run reads the presenter's page from the shared document.
     */
    public void pageChanged(String id, int page) {
	SwingUtilities.invokeLater(this);
    }
}
