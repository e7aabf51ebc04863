/*
 * Tests AnnounceClient look-ups and Cleanup against local SpocServer and Registrar instances. Each
 * test writes its own registrar entries and points the REGISTRAR_HOME system property at that
 * registrar, so the most recent call to registrar decides which one AnnounceClient asks.
 */
package com.sun.awc.spoc.announce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.awc.mc.document.client.DocumentServiceStub;
import com.sun.awc.mc.document.client.DocumentServiceTest;
import com.sun.awc.mc.document.plugin.DocumentService;
import com.sun.awc.spoc.Registrar;
import com.sun.awc.spoc.Service;
import com.sun.awc.spoc.SpocServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Registrar look-ups and Cleanup, against the registrar and SPoC server stand-ins. */
public class AnnounceClientTest {

    static SpocServer spoc(String name) throws Exception {
	return new SpocServer(name, 0, 0, new HashSet(Arrays.asList("alice")),
	    new Service[] { new DocumentService() });
    }

    static String uris(SpocServer spoc) {
	return " spoc://127.0.0.1:" + spoc.plain.getLocalPort() + " spocs://127.0.0.1:" + spoc.secure.getLocalPort();
    }

    static Registrar registrar(String entries) throws Exception {
	File file = File.createTempFile("registrar", ".txt");
	file.deleteOnExit();
	Files.writeString(file.toPath(), entries);
	Registrar registrar = new Registrar(0, file.getPath());
	System.setProperty(AnnounceClient.REGISTRAR_HOME,
	    "http://127.0.0.1:" + registrar.http.getAddress().getPort() + Registrar.PATH);
	return registrar;
    }

    @Test
    public void findsSpocsAndConnectsOverPlainAndTLS() throws Exception {
	SpocServer test = spoc("test");
	registrar("test" + uris(test) + "\nteam" + uris(test) + "\nother" + uris(test) + "\n");
	// The TLS address is chosen by default; asking for "spoc" gives the plain one.
	assertEquals("spocs://127.0.0.1:" + test.secure.getLocalPort(), AnnounceClient.findSpoc("test"));
	assertEquals("spoc://127.0.0.1:" + test.plain.getLocalPort(), AnnounceClient.findSpoc("test", "spoc"));
	// The pattern selects test and team but not other.
	assertEquals(new HashSet(Arrays.asList("test", "team")), AnnounceClient.findNames("te*").keySet());

	new DocumentServiceStub(AnnounceClient.connectToSpoc("test"),
	    DocumentServiceTest.user("alice")).release();
	// The TLS connection is given the server's own keystore and password.
	new DocumentServiceStub(AnnounceClient.connectToSpoc("test", SpocServer.KEYSTORE,
	    SpocServer.KEYSTORE_PASSWORD), DocumentServiceTest.user("alice")).release();
    }

    @Test
    public void unknownNamesAndSchemesAreRefused() throws Exception {
	// With no entries, every name is unknown.
	registrar("");
	try {
	    AnnounceClient.connectToSpoc("nosuch");
	    fail();
	} catch(Exception e) {
	    assertEquals("No spoc found called 'nosuch'.", e.getMessage());
	}
	try {
	    AnnounceClient.socketFromURI("http://127.0.0.1:1");
	    fail();
	} catch(Exception e) {
	    assertEquals("Don't know how to connect to a spoc using a 'http' protocol", e.getMessage());
	}
    }

    @Test
    public void cleanupRemovesSpocsThatDoNotAnswerWithTheirOwnID() throws Exception {
	SpocServer live = spoc("live"), other = spoc("other");
	// Opened and then closed, so its port is known but nothing listens on it for the dead entry.
	ServerSocket closed = new ServerSocket(0);
	closed.close();
	// There are four entries to check. live answers with its own ID, dead cannot be reached,
	// impostor points at the server named other, which answers "ID: other", and nourl has no
	// address.
	Registrar registrar = registrar("live" + uris(live) + "\ndead spoc://127.0.0.1:" + closed.getLocalPort()
	    + "\nimpostor" + uris(other) + "\nnourl\n");
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	// Cleanup's report is captured from System.out, which is restored in the finally block.
	System.setOut(new PrintStream(printed, true));
	// Cleanup names the registrar by a fixed address: reach the stand-in as a proxy
	System.setProperty("http.proxyHost", "127.0.0.1");
	// The registrar also answers requests sent to it as a proxy, so these properties route
	// Cleanup's requests to it.
	System.setProperty("http.proxyPort", "" + registrar.http.getAddress().getPort());
	try {
	    Cleanup.main(new String[0]);
	    // Waits up to about 10 seconds for the summary line.
	    for (int i = 0; i < 100 && !printed.toString().contains("Found"); i++) Thread.sleep(100);
	} finally {
	    System.setOut(out);
	    System.clearProperty("http.proxyHost");
	    System.clearProperty("http.proxyPort");
	}
	assertTrue(printed.toString(), printed.toString().contains("Found 1 valid spocs out of 4 checked."));
	// Only live is left in the registrar.
	assertEquals(new HashSet(Arrays.asList("live")), AnnounceClient.findNames("*").keySet());
    }
}
