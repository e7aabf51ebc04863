package com.sun.awc.mc.document;

import com.sun.awc.mc.document.commands.Command;
import com.sun.awc.mc.document.commands.DownloadCompleteCommand;
import com.sun.awc.mc.document.commands.DownloadErrorCommand;
import com.sun.awc.mc.document.commands.SendChunkCommand;
import com.sun.awc.mc.document.commands.Sender;
import com.sun.awc.mc.document.commands.StartDownloadCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;

/**
 * The IndirectDocument stores the document objects, but has nothing
 * else.  You can access its data, but it may need to download this
 * data over the net.
 */
public class IndirectDocument extends Document implements DownloadListener {
    /**
     * Not transient, so the receiving side learns from the description how many bytes to expect.
     */
    int size;
    public static final int IDLE = 1;
    public static final int DOWNLOADING = 2;
    public static final int ERROR = 4;
    public static final int COMPLETE = 8;
    public static final int DEFAULT_CHUNKSIZE = 2048;

    /**
     * Transient download state is per side and is rebuilt by readObject.
     */
    transient int state = IDLE;
    transient Flag flag = new Flag();
    transient Object downloadLock = new Object();
    transient Object doc;
    transient byte[] bits;
    transient DownloadListener dl;

    public IndirectDocument() {
    }

    public IndirectDocument(String name, String type, Object source,
		    String version, Date modified) {
	super(name, type, source, version, modified);
	// Built with its data at hand, so nothing needs downloading.
	this.state = COMPLETE;
    }

    /**
     * Field initializers do not run on deserialization, so the lock and flag are made here; a
     * received copy holds no data yet and starts IDLE.
     */
    private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
	stream.defaultReadObject();
	downloadLock = new Object();
	flag = new Flag();
	state = IDLE;
    }

    public void prep(Sender sender) {
	if (bits != null) return; // prepared before, and its data is gone
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	try {
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(data);
	    oos.close();
	    bits = baos.toByteArray();
	    size = bits.length;
	    // With data dropped, serializing this object sends only the description and size; the
	    // bytes go later in chunks.
	    data = null;
	} catch(IOException ioe) {
	    // On failure bits stays null and data is kept, so a later prep tries again.
	    ioe.printStackTrace();
	}
    }

    public int getSize() {
	return size;
    }

    public synchronized void downloadDocument(DownloadListener dl,
					     int chunksize)
	throws IOException {
	if (data != null) {
	    // After a download, data holds only a SoftReference, so the object may have been
	    // reclaimed.
	    if (data instanceof SoftReference) {
		this.doc = ((SoftReference)this.data).get();
		if (this.doc != null && this.state != ERROR) {
		    this.state = COMPLETE;
		}
		/* Otherwise, something dropped the document out from under us
		 * and we should be allowed to download it again.
		 */
	    } else {
		this.doc = this.data;
		if (this.state != ERROR) {
		    this.state = COMPLETE;
		}
	    }
	}
	if (this.doc == null || this.state == IDLE || 
	    this.state == ERROR) {
	    this.dl = dl;
	    // Cleared before the request so waitForFlag blocks until this download ends.
	    flag.clear();
	    // Sized from the size received with the description; chunks are copied in by offset.
	    bits = new byte[getSize()];
	    // Needs setSender first: upsender is transient and null after deserialization.
	    upsender.send(new StartDownloadCommand(this, chunksize));
	    state = DOWNLOADING;
	} else {
	    /* In case something's waiting on it. */
	    if (this.state == COMPLETE) {
		flag.set();
		if (dl != null) {
		    dl.downloadComplete();
		}
	    }
	}
    }

    /**
     * Sends the actual document (chunkwise).  This starts an internally
     * run thread that runs until the document is sent in its entirety.
     * If there is an IOException, an error command is sent instead.
     */
    static class DocumentSender extends Thread {
	String key;
	Sender dsender;
	int chunksize;
	private final IndirectDocument document;

	public DocumentSender(IndirectDocument document, String key,
						Sender sender, int chunksize) {
	    this.document = document;
	    this.key = key;
	    this.dsender = sender;
	    this.chunksize = chunksize;
	}

	public void run() {
	    try {
		// Example: 5000 bytes with chunksize 2048 gives chunks at 0, 2048 and 4096 of 2048, 2048
		// and 904 bytes.
		for (int loc = 0 ; loc < document.bits.length ; loc += chunksize) {
		    if (loc + chunksize > document.bits.length) {
			chunksize = document.bits.length - loc;
		    }
		    byte[] chunk = new byte[chunksize];
		    System.arraycopy(document.bits, loc, chunk, 0, chunksize);
		    dsender.send(new SendChunkCommand(key, chunk, loc, 
					chunksize, document.bits.length));

		    Thread.yield();
		}
		dsender.send(new DownloadCompleteCommand(key));
	    } catch(IOException ioe) {
		// If even the error cannot be sent, the thread just ends.
		try {
		    dsender.send(new DownloadErrorCommand(key, ioe.toString()));
		} catch(IOException ioe2) {
		}
	    }
	}
    }

    public void doSendDocument(Sender sender, int chunksize) {
	new DocumentSender(this, getKey(), sender, chunksize).start();
    }

    /**
     * Since I'm serving two purposes here (being the DownloadListener for
     * my own operations, and a means to propagate chunks on to the "real"
     * DownloadListner).
     */
    public void chunkReceived(byte[] chunk, int start, int len, int tot) {
	// start is the chunk's offset in the whole; bits must already be allocated by
	// downloadDocument.
	System.arraycopy(chunk, 0, bits, start, len);
	if (dl != null) {
	    dl.chunkReceived(chunk, start, len, tot);
	}
    }

    /**
     * Take the bits that have been received and form them into a document.
     * If an error occurs, downloadError is called.
     */
    public void downloadComplete() {
	ByteArrayInputStream bais = new ByteArrayInputStream(bits);
	try {
	    ObjectInputStream ois = new ObjectInputStream(bais);
	    // Limits which classes the payload may deserialize to.
	    ois.setObjectInputFilter(Command.CLASSES);
	    doc = ois.readObject();
	    // Held only softly, so memory pressure may drop it and a later getData downloads again.
	    this.data = new SoftReference(doc);
	    ois.close();
	    // data is set before the flag so a woken getData finds it.
	    flag.set();
	    state = COMPLETE;
	    if (dl != null) dl.downloadComplete();
	    bits = null;
	} catch(Exception e) {
	    downloadError(e.toString());
	}
    }

    /**
     * If the download had an error, call this.  State gets set to ERROR.
     */
    public void downloadError(String msg) {
	state = ERROR;
	bits = null;
	// Set on error too, so getData stops waiting.
	flag.set();
	if (dl != null) dl.downloadError(msg);
    }

    /**
     * Returns the associated document.  If it's not currently downloaded,
     * then do so now.
     */
    public Object getData(DownloadListener dl) {
	synchronized(downloadLock) {
	    try {
		downloadDocument(dl, DEFAULT_CHUNKSIZE);
		// Returns once downloadComplete or downloadError sets the flag, or at once if already set.
		flag.waitForFlag();
	    } catch(IOException ioe) {
		if (dl != null) dl.downloadError(ioe.toString());
	    }
	    // May give null if the object was reclaimed or the download failed.
	    Object hold = !(this.data instanceof SoftReference) ? this.data :
		((SoftReference)this.data).get();
	    // Drops the strong hold so only the SoftReference keeps the object.
	    this.doc = null;
	    return hold;
	}
    }
}
