import com.sun.awc.mc.document.IndirectDocument;
import com.sun.awc.mc.document.client.DocumentMenu;
import com.sun.awc.mc.document.client.DocumentServiceStub;
import com.sun.awc.mc.document.pageable.PageableDocument;
import com.sun.awc.mc.meeting.LocalUserImpl;
import com.sun.awc.spoc.announce.AnnounceClient;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * The client library's example: MeetingClient <meeting> <user> [document ...]
 * Shares each named document into the meeting (a .pdf file as a
 * PageableDocument, anything else as a URL), then shows a window whose
 * menu bar holds the meeting's Documents menu.
 */
public class MeetingClient {
    public static void main(String[] args) throws Exception {
	LocalUserImpl me = new LocalUserImpl();
	me.setID(args[1]);
	me.setDisplayName(args[1]);
	me.addCredential("spoc:auth:id-tester", args[1]);

	if (args.length > 2) {
	    DocumentServiceStub stub =
		new DocumentServiceStub(AnnounceClient.connectToSpoc(args[0]), me);
	    for (int i = 2; i < args.length; i++) {
		if (args[i].endsWith(".pdf")) {
		    File file = new File(args[i]);
		    stub.addDocument(new PageableDocument(file.getName(),
			"application/pdf", Files.readAllBytes(file.toPath()),
			"1.0", new Date(file.lastModified())));
		} else {
		    stub.addDocument(new IndirectDocument(args[i], "text/html",
			new URL(args[i]), "1.0", new Date()));
		}
	    }
	}

	JFrame frame = new JFrame(args[0] + ": " + args[1]);
	JMenuBar bar = new JMenuBar();
	bar.add(new DocumentMenu(args[0], me).getMenu());
	frame.setJMenuBar(bar);
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	frame.setSize(400, 300);
	frame.setVisible(true);
    }
}
