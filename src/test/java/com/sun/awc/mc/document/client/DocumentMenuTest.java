/*
 * Checks DocumentMenu against a local SpocServer named "design", which a Registrar maps by name.
 * The menu's item texts must follow the documents a second member shares, replaces and removes,
 * and must change when the meeting is left and joined again. Since the menu changes on other
 * threads, awaitItems polls the texts, and answerDialog fills in the join dialog through Swing.
 * startStandIns must run first, because connectToSpoc("design") looks the name up through the
 * REGISTRAR_HOME property it sets.
 */
package com.sun.awc.mc.document.client;

import static org.junit.Assert.assertEquals;

import com.sun.awc.mc.document.IndirectDocument;
import com.sun.awc.mc.document.plugin.DocumentService;
import com.sun.awc.spoc.Registrar;
import com.sun.awc.spoc.Service;
import com.sun.awc.spoc.SpocServer;
import com.sun.awc.spoc.announce.AnnounceClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Documents menu, as the example joins it, against the stand-ins. */
public class DocumentMenuTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
	// Port 0 lets the system pick both ports; they are read back with getLocalPort for the
	// registrar line, which lists the plain and the TLS address.
	SpocServer server = new SpocServer("design", 0, 0, new HashSet(Arrays.asList("alice", "bob")),
	    new Service[] { new DocumentService() });
	File entries = File.createTempFile("registrar", ".txt");
	entries.deleteOnExit();
	Files.writeString(entries.toPath(), "design spoc://127.0.0.1:" + server.plain.getLocalPort()
	    + " spocs://127.0.0.1:" + server.secure.getLocalPort() + "\n");
	Registrar registrar = new Registrar(0, entries.getPath());
	System.setProperty(AnnounceClient.REGISTRAR_HOME,
	    "http://127.0.0.1:" + registrar.http.getAddress().getPort() + Registrar.PATH);
    }

    /**
     * JMenu.getItem gives null for entries that are not menu items, such as separators, so those
     * are skipped.
     */
    static String items(DocumentMenu menu) {
	ArrayList names = new ArrayList();
	for (int i = 0; i < menu.getMenu().getItemCount(); i++) {
	    JMenuItem item = menu.getMenu().getItem(i);
	    if (item != null) names.add(item.getText());
	}
	return names.toString();
    }

    /**
     * Polls for about 10 seconds, then asserts, so a timeout reports the last list seen.
     */
    static void awaitItems(DocumentMenu menu, String expected) throws Exception {
	for (int i = 0; i < 100 && !items(menu).equals(expected); i++) Thread.sleep(100);
	assertEquals(expected, items(menu));
    }

    /**
     * Searches depth first and returns the first match. The text is compared only when one is
     * given, and the match is then cast to JButton, so pass a text only with JButton.class.
     */
    static Component find(Container c, Class type, String text) {
	Component[] all = c.getComponents();
	for (int i = 0; i < all.length; i++) {
	    if (type.isInstance(all[i]) && (text == null || text.equals(((JButton)all[i]).getText()))) return all[i];
	    Component found = all[i] instanceof Container ? find((Container)all[i], type, text) : null;
	    if (found != null) return found;
	}
	return null;
    }

    /** Types the answer into the input dialog that is showing and presses OK. */
    static void answerDialog(final String answer) throws Exception {
	// If no showing dialog with a text field appears within about 10 seconds, this returns without
	// answering and the caller's next wait fails.
	for (int i = 0; i < 100; i++) {
	    Window[] windows = Window.getWindows();
	    for (int w = 0; w < windows.length; w++) {
		final JTextField field = (JTextField)find(windows[w], JTextField.class, null);
		if (windows[w] instanceof JDialog && windows[w].isShowing() && field != null) {
		    final JButton ok = (JButton)find(windows[w], JButton.class, "OK");
		    SwingUtilities.invokeAndWait(() -> { field.setText(answer); ok.doClick(); });
		    return;
		}
	    }
	    Thread.sleep(100);
	}
    }

    @Test
    public void menuFollowsTheMeetingAndOpensDocuments() throws Exception {
	// Deleted first so that the wait below sees only what opening the item writes.
	File log = new File(System.getenv("NETSCAPE_LOG"));
	log.delete();
	final DocumentMenu menu = new DocumentMenu("design", DocumentServiceTest.user("alice"));
	awaitItems(menu, "[Browser, PDFViewer, Leave meeting]");

	Recorder rb = new Recorder();
	DocumentServiceStub bob = new DocumentServiceStub(
	    AnnounceClient.connectToSpoc("design"), DocumentServiceTest.user("bob"));
	bob.addListener(rb);
	String notes = "http://docs.example/notes";
	bob.addDocument(new IndirectDocument(notes, "text/html", new URL(notes), "1.0", new Date()));
	awaitItems(menu, "[Browser, PDFViewer, Leave meeting, " + notes + "]");

	// notes is the only shared document at this point, and its item is taken as the first entry of
	// actions.
	final JMenuItem item = (JMenuItem)menu.actions.values().iterator().next();
	SwingUtilities.invokeAndWait(() -> item.doClick());
	for (int i = 0; i < 100 && !log.exists(); i++) Thread.sleep(100);
	assertEquals("-noraise -remote OpenURL(" + notes + ",new-window)", Files.readString(log.toPath()).trim());

	// Recorder keeps a document only once documentAdded has run, so the event is awaited before
	// rb.doc looks it up.
	rb.await("added " + notes);
	String v2 = "http://docs.example/v2";
	bob.updateDocument(rb.doc(notes), new IndirectDocument(v2, "text/html", new URL(v2), "2.0", new Date()));
	awaitItems(menu, "[Browser, PDFViewer, Leave meeting, " + v2 + "]");
	rb.await("updated " + notes + " to " + v2);
	bob.removeDocument(rb.doc(v2));
	awaitItems(menu, "[Browser, PDFViewer, Leave meeting]");

	SwingUtilities.invokeAndWait(() -> menu.meetingControl.doClick());
	assertEquals("[Browser, PDFViewer, Join meeting...]", items(menu));
	// invokeLater, so that the test thread is free to answer the dialog this click shows.
	SwingUtilities.invokeLater(() -> menu.meetingControl.doClick());
	answerDialog("design");
	awaitItems(menu, "[Browser, PDFViewer, Leave meeting]");
	menu.release();
	bob.release();
    }

    @Test
    public void unknownMeetingLeavesAMenuToJoinFrom() {
	DocumentMenu menu = new DocumentMenu("nosuch", DocumentServiceTest.user("alice"));
	// "nosuch" has no registrar entry, so only the join item follows the two fixed ones.
	assertEquals("[Browser, PDFViewer, Join meeting...]", items(menu));
    }
}
