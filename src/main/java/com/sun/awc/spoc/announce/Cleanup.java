package com.sun.awc.spoc.announce;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

/** Unregisters names from the name server that are not connected to
 * the given host/port.  It does this by checking to see if it can
 * connect to the spoc.  This does not work for SSL spocs.
 * TODO: Eliminate this bug.
 */
public class Cleanup implements Runnable {
  /**
   * Pause between passes, in milliseconds: 300000 is five minutes.
   */
  public static final int SLEEPTIME = 300000;
  public static final String URLBASE = "http://registrar.example/cgi-bin/spocinfo.cgi?";
  public static final String SEARCH = URLBASE+"type=find&name=.*";
  public static final String REMOVE = URLBASE+"type=remove&id=";

  Thread anim = null;
  public Cleanup() {
    // The checking thread starts as soon as the object is built.
    anim = new Thread(this);
    anim.start();
  }

  public void run() {
    // The loop runs only while anim still refers to this thread.
    while(anim == Thread.currentThread()) {
      // Each time through, check all of the spocs and see if they are registered.
      checkSpocs();
      try {
        Thread.sleep(SLEEPTIME);
      } catch (InterruptedException ie) {
        // do nothing, really.
      }
    }
  }

  private void checkSpocs() {
    int okspocs = 0;
    int checkedspocs = 0;
    try {
      System.out.println("Checking at "+new Date());
      // We request "all" spocs in the announcer, for the given host/port.
      URL u = new URL(SEARCH);
      BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()));
      String line;
      while ((line = br.readLine()) != null) {
        // Blank lines are neither counted nor checked.
        if (!line.equals("")) {
          checkedspocs++;
          if (checkSpoc(line)) {
            okspocs++;
          }
        }
      }
      br.close();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    System.out.println("Found "+okspocs+" valid spocs out of "+checkedspocs+" checked.");
  }

  // Returns true if the spoc was valid.
  private boolean checkSpoc(String line) {
    if (line.equals("")) return false;
    String id = getNameFromLine(line);
    String[] uris = getURLsFromLine(line);
    if (uris.length == 0) {
      System.out.println("No urls found for "+id);
      removeSpoc(id);
      return false;
    }
    for (int i = 0;  i < uris.length; i++) {
      if (uris[i].startsWith("spoc://")) {
        return checkAnnouncer(id, uris[i]);
      }
    }
    System.out.println("No spoc:// url found for "+id);
    return false;
  }

  private String getNameFromLine(String line) {
    int idx = line.indexOf(" ");
    if (idx < 0) {
      return line;
    }
    return line.substring(0, idx);
  }

  /**
   * Runs of spaces yield no empty entries, so "a  b c" gives ["b", "c"].
   */
  private String[] getURLsFromLine(String line) {
    ArrayList al = new ArrayList();
    int idx = line.indexOf(" ");
    if (idx < 0)
      return new String[0];
    int lastidx = idx+1;
    int nextidx;
    while ((nextidx = line.indexOf(" ", lastidx)) >= 0) {
      if (nextidx > lastidx) {
        al.add(line.substring(lastidx, nextidx));
      }
      lastidx = nextidx+1;
    }
    if (lastidx < line.length()) {
      al.add(line.substring(lastidx));
    }
    String[] returns = new String[al.size()];
    for (int i = 0; i < returns.length; i++) {
      returns[i] = (String) al.get(i);
    }
    return returns;
  }

  // Gets an announcer at the given uri and requests it's id.
  // if it returns a different id, returns false.
  // If it returns the same id, returns true.
  // If there is no connection, returns false.
  private boolean checkAnnouncer(String id, String suri) {
    boolean valid = false;
    Socket sock = null;
    try {
      URI uri = new URI(suri);
      String host = uri.getHost();
      int port = uri.getPort();
      sock = new Socket(host, port);
      OutputStream os = sock.getOutputStream();
      PrintStream ps = new PrintStream(os);
      ps.print("spoc:services:announcer\r\n");
      InputStream is = sock.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line;
      // Reads until the spoc closes the connection. The entry counts as valid if any reply line is
      // "ID: " followed by the registered id.
      while ((line = br.readLine()) != null) {
        if (line.equals("ID: "+id)) {
          valid = true;
        }
      }
    } catch (URISyntaxException urise) {
      System.out.println("Bad uri syntax: "+suri);
    } catch (IOException ioe) {
      System.out.println("Spoc "+id+" at "+suri+":\n"+ioe);
    } finally {
      try {
        if (sock != null) sock.close();
      } catch (IOException ioe) { }
    }
    if (!valid) {
      System.out.println("No spoc or wrong spoc for "+id+" at "+suri);
      // A failed connection or a mismatched id both remove the registration.
      removeSpoc(id);
      return false;
    }
    return true;
  }

  private void removeSpoc(String id) {
    try {
      URL u = new URL(REMOVE+URLEncoder.encode(id, "UTF-8"));
      BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()));
      String line;
      // The reply is read and discarded, and any error here is only printed.
      while ((line = br.readLine()) != null) {
        // do nothing
      }
      br.close();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public static void main(String[] args) {
    new Cleanup();
  }
}
