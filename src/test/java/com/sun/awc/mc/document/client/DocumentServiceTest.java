/*
 * Runs the document service inside a fresh local SpocServer for each test, with alice, bob and
 * carol connecting straight to its plain port. Through Recorder it checks what each member hears:
 * shared, updated and removed documents, chunked downloads, and page and presenter state in the
 * PDF viewer and for late comers. It also checks refused connections and documents reloaded from
 * the data store by a second service. Recorder.await consumes events in order, so each test awaits
 * them in the order that member receives them.
 */
package com.sun.awc.mc.document.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.IndirectDocument;
import com.sun.awc.mc.document.commands.DownloadErrorCommand;
import com.sun.awc.mc.document.pageable.PageableDocument;
import com.sun.awc.mc.document.plugin.DocumentService;
import com.sun.awc.mc.meeting.LocalUserImpl;
import com.sun.awc.pdfviewer.PDFViewer;
import com.sun.awc.pdfviewer.PDFViewerTest;
import com.sun.awc.spoc.Service;
import com.sun.awc.spoc.SpocServer;
import com.sun.awc.spoc.announce.AnnounceClient;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/** The document service in the SPoC server stand-in, with members connected as the client does. */
public class DocumentServiceTest {
    SpocServer server;

    @Before
    public void startServer() throws Exception {
	// A new server for each test keeps the entries and sessions of one test out of the next.
	server = new SpocServer("test", 0, 0, new HashSet(Arrays.asList("alice", "bob", "carol")),
	    new Service[] { new DocumentService() });
    }

    public static LocalUserImpl user(String id) {
	LocalUserImpl me = new LocalUserImpl();
	me.setID(id);
	// The display name is the id in upper case, which is why ALICE appears in the viewer status
	// below.
	me.setDisplayName(id.toUpperCase());
	// The SpocServer takes the credential text as the identity, so the id decides membership.
	me.addCredential("spoc:auth:id-tester", id);
	return me;
    }

    DocumentServiceStub connect(LocalUserImpl me, Recorder rec) throws Exception {
	DocumentServiceStub stub = new DocumentServiceStub(
	    AnnounceClient.socketFromURI("spoc://127.0.0.1:" + server.plain.getLocalPort()), me);
	if (rec != null) stub.addListener(rec);
	return stub;
    }

    @Test
    public void sharedDocumentsReachEveryMemberAndDownloadInChunks() throws Exception {
	Recorder ra = new Recorder(), rb = new Recorder();
	DocumentServiceStub alice = connect(user("alice"), ra);
	DocumentServiceStub bob = connect(user("bob"), rb);
	// The 5000-character URL makes the document's data large enough to arrive in several chunks,
	// at least three as asserted below.
	URL url = new URL("http://docs.example/" + "x".repeat(5000));
	alice.addDocument(new IndirectDocument("notes", "text/html", url, "1.0", new Date()));
	rb.await("added notes");
	ra.await("added notes");
	DocumentInfo doc = rb.doc("notes");
	assertTrue(doc.getKey().startsWith("Doc."));
	// Reading the data from a received copy downloads it and reports each chunk and the end to rb.
	assertEquals(url, doc.getData(rb));
	rb.await("complete");
	assertTrue(rb.chunks >= 3);
	// one made here gives its own data
	assertEquals(url, new IndirectDocument("mine", "text/html", url, "1.0", new Date()).getData(null));

	URL url2 = new URL("http://docs.example/v2");
	alice.updateDocument(ra.doc("notes"), new IndirectDocument("notes2", "text/html", url2, "2.0", new Date()));
	rb.await("updated notes to notes2");
	ra.await("updated notes to notes2");
	// An update keeps the document's key while its name and data change.
	assertEquals(doc.getKey(), rb.doc("notes2").getKey());
	assertEquals(url2, rb.doc("notes2").getData(null));

	DocumentInfo gone = ra.doc("notes2");
	alice.removeDocument(gone);
	rb.await("removed notes2");
	ra.await("removed notes2");
	// a download of a key the server no longer holds ends in downloadError
	alice.store.doAddDocument(gone);
	assertNull(gone.getData(ra));
	ra.await("error Document not found");
	// and that answer is not answered again when the member doesn't know the key either
	ArrayList answers = new ArrayList();
	// A fresh service is given the error for a key it never held, and the empty list of collected
	// answers shows that it sends nothing back.
	new DownloadErrorCommand("Doc.none", "Document not found").perform(new DocumentService(), answers::add);
	assertEquals(0, answers.size());

	// when the server ends a session, the member stops reading
	Thread reader = bob.anim;
	// Half-closing bob's socket ends the session, and bob's reader thread must then stop within 5
	// seconds.
	bob.s.shutdownOutput();
	reader.join(5000);
	assertFalse(reader.isAlive());
	alice.release();
	bob.release();
    }

    @Test
    public void pageStateReachesMembersTheViewerAndLateComers() throws Exception {
	Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder();
	DocumentServiceStub alice = connect(user("alice"), ra);
	DocumentServiceStub bob = connect(user("bob"), rb);
	alice.addDocument(new PageableDocument("slides.pdf", "application/pdf",
	    PDFViewerTest.twoPagePDF(), "1.0", new Date()));
	ra.await("added slides.pdf");
	rb.await("added slides.pdf");
	PageableDocument mine = (PageableDocument)ra.doc("slides.pdf");
	PageableDocument bobs = (PageableDocument)rb.doc("slides.pdf");
	bobs.addPageListener(rb);
	PDFViewer.launchViewer(bob, bobs);
	PDFViewerTest.awaitStatus("slides.pdf", "page 1 of 2, 1 viewing");

	mine.join(alice.getMe());
	mine.setPresenting(true);
	// Pages count from zero, so page 1 here shows as "page 2 of 2".
	mine.setPage(1);
	rb.await("joined alice");
	rb.await("presenter alice");
	rb.await("page alice 1");
	PDFViewer viewer = PDFViewerTest.awaitStatus("slides.pdf", "page 2 of 2, presented by ALICE, 2 viewing");

	DocumentServiceStub carol = connect(user("carol"), rc);
	rc.await("added slides.pdf");
	PageableDocument carols = (PageableDocument)rc.doc("slides.pdf");
	// A member who connects late gets the current page of both alice and bob; bob's is 1 as well,
	// the page his viewer shows.
	assertEquals(1, carols.getUserPage("alice"));
	assertEquals(1, carols.getUserPage("bob"));
	carols.addPageListener(rc);
	rc.await("presenter alice");

	viewer.dispose();
	// Closing bob's viewer makes bob leave the document.
	rb.await("left bob");
	alice.release();
	bob.release();
	carol.release();
    }

    @Test
    public void turnsAwayNonMembersAndMissingCredentials() throws Exception {
	LocalUserImpl nobody = user("nobody");
	nobody.removeCredential("spoc:auth:id-tester");
	// mallory is not a member, nobody carries no credential, and the empty id gives an empty
	// identity, which the server denies.
	LocalUserImpl[] refused = { user("mallory"), nobody, user("") };
	for (int i = 0; i < refused.length; i++) {
	    try {
		connect(refused[i], null);
		fail(refused[i].getID() + " connected");
	    } catch(IOException expected) {
	    }
	}
    }

    @Test
    public void storedDocumentsAreLoadedBackAndOthersRemoved() throws Exception {
	Recorder ra = new Recorder(), rb = new Recorder();
	DocumentServiceStub alice = connect(user("alice"), ra);
	URL url = new URL("http://docs.example/");
	byte[] pdf = PDFViewerTest.twoPagePDF();
	alice.addDocument(new IndirectDocument("kept", "text/html", url, "1.0", new Date()));
	alice.addDocument(new IndirectDocument("dropped", "text/html", url, "1.0", new Date()));
	alice.addDocument(new PageableDocument("slides.pdf", "application/pdf", pdf, "1.0", new Date()));
	// Only the last add is awaited, so the test relies on the three documents arriving in the
	// order they were added.
	ra.await("added slides.pdf");
	alice.updateDocument(ra.doc("kept"), new IndirectDocument("kept2", "text/html", url, "2.0", new Date()));
	alice.removeDocument(ra.doc("dropped"));
	ra.await("removed dropped");
	String junk = DocumentService.DOCUMENT_STORE + ":junk";
	server.createEntry(junk);
	// A store entry whose list holds no document; loading is expected to remove it.
	server.set(junk, new ArrayList(Arrays.asList("not a document")));

	DocumentService restarted = new DocumentService();
	SpocServer again = new SpocServer("again", 0, 0, new HashSet(Arrays.asList("bob")),
	    new Service[] { restarted });
	// The constructor above already gave this service the "again" server as its data manager;
	// after this call it holds the documents in the first server's store.
	restarted.setDataManager(server);
	// The updated document is found under the key it had before the update.
	assertEquals("kept2", restarted.getDocument(ra.doc("kept").getKey()).getName());
	assertNull(restarted.getDocument(ra.doc("dropped").getKey()));
	assertNull(server.get(junk));

	// a loaded PageableDocument still downloads and passes on who joins
	DocumentServiceStub bob = new DocumentServiceStub(
	    AnnounceClient.socketFromURI("spoc://127.0.0.1:" + again.plain.getLocalPort()), user("bob"));
	bob.addListener(rb);
	rb.await("added slides.pdf");
	PageableDocument slides = (PageableDocument)rb.doc("slides.pdf");
	slides.addPageListener(rb);
	slides.join(bob.getMe());
	rb.await("joined bob");
	// The reloaded PDF's data is, byte for byte, what alice shared.
	assertArrayEquals(pdf, (byte[])slides.getData(null));
	alice.release();
	bob.release();
    }
}
