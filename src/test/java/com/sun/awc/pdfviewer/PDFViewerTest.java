/*
 * Opens PDFViewer windows on PDFs built in memory and reads their status labels, finding a window
 * by its title among the open frames. awaitStatus and twoPagePDF also serve the document service
 * tests.
 */
package com.sun.awc.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.awc.mc.document.Document;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

public class PDFViewerTest {

    /**
     * PDFBox writes a document with two blank pages to a byte array.
     */
    public static byte[] twoPagePDF() throws Exception {
	PDDocument pdf = new PDDocument();
	pdf.addPage(new PDPage());
	pdf.addPage(new PDPage());
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	pdf.save(out);
	pdf.close();
	return out.toByteArray();
    }

    static PDFViewer findViewer(String title) {
	Frame[] frames = Frame.getFrames();
	for (int i = 0; i < frames.length; i++) {
	    // isDisplayable leaves out viewers already disposed, such as ones from earlier tests with
	    // the same title.
	    if (frames[i] instanceof PDFViewer && frames[i].isDisplayable()
		&& frames[i].getTitle().equals(title)) {
		return (PDFViewer)frames[i];
	    }
	}
	return null;
    }

    /** Waits for a viewer window with that title to show that status. */
    public static PDFViewer awaitStatus(String title, String status) throws Exception {
	PDFViewer viewer = null;
	for (int i = 0; i < 100; i++) {
	    viewer = findViewer(title);
	    if (viewer != null && viewer.status.getText().equals(status)) return viewer;
	    Thread.sleep(100);
	}
	// Asserts after about 10 seconds of polling, so a timeout shows the last status seen, or "no
	// window".
	assertEquals(status, viewer == null ? "no window" : viewer.status.getText());
	return viewer;
    }

    @Test
    public void opensOnFirstPageAndTurnsToNext() throws Exception {
	PDFViewer.launchViewer(null, new Document("two.pdf", "application/pdf",
	    twoPagePDF(), "1.0", new Date()));
	final PDFViewer viewer = awaitStatus("two.pdf", "page 1 of 2");
	SwingUtilities.invokeAndWait(() -> viewer.next.doClick());
	assertEquals("page 2 of 2", viewer.status.getText());
	SwingUtilities.invokeAndWait(() -> viewer.next.doClick());
	// At the last page, next leaves the status unchanged.
	assertEquals("page 2 of 2", viewer.status.getText());
	viewer.dispose();
    }

    @Test
    public void unreadableDataLeavesNoWindow() throws Exception {
	PDFViewer.launchViewer(null, new Document("bad.pdf", "application/pdf",
	    "not a PDF".getBytes(), "1.0", new Date()));
	// Waits two seconds, since there is no event to wait for when no window appears.
	Thread.sleep(2000);
	assertNull(findViewer("bad.pdf"));
    }
}
