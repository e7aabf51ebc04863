package com.sun.awc.spoc.announce;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** A class used to query the registrar that the announcer uses.
 * Any class may use this class to find the address and port
 * of a spoc server.  This will be helpful for any service
 * that wants to connect to another service or server.
 */
public class AnnounceClient {
  public static final String REGISTRAR_HOME = "com.sun.awc.spoc.announce.registrar.home";
  public static final String REGISTRAR_HOME_DEFAULT = "http://registrar.example/cgi-bin/spocinfo.cgi"; 

  /** Queries the registrar, then connects to the first spoc or spocs 
   * it finds with this service name.  */
  public static Socket connectToSpoc(String servicename) throws Exception {
    String uristring = findSpoc(servicename);
    if (uristring == null) {
      throw new Exception("No spoc found called '"+servicename+"'.");
    }
    return socketFromURI(uristring);
  }

  /** Queries the registrar, then connects to the first spoc or spocs 
   * it finds with this service name.  */
  public static Socket connectToSpoc(String servicename, String keystore, char[] password) throws Exception {
    String uristring = findSpoc(servicename);
    if (uristring == null) {
      throw new Exception("No spoc found called '"+servicename+"'.");
    }
    return socketFromURI(uristring, keystore, password);
  }

  /** Query the registrar and return the first spoc or spocs found
   * with the given services name. */
  public static String findSpoc(String servicename) throws IOException {
    ArrayList protocols = new ArrayList();
    protocols.add("spocs");
    protocols.add("spoc");
    return findSpoc(servicename, protocols);
  }

  /** Query the registrar to find just names, not URIS.  A '*' in the
   service name matches any text.  The resulting map contains service
   names as the keys.*/
  public static Map findNames(String servicename) throws IOException {
    Map ret = new HashMap();
    // The registrar location can be overridden by the system property REGISTRAR_HOME.
    String urlbase = System.getProperty(REGISTRAR_HOME, REGISTRAR_HOME_DEFAULT);
    // Turns the '*' wildcard into a regular expression, so "chat*" is sent as "chat.*".
    String searchname = servicename.replaceAll("\\*", ".*");
    URL u = new URL(urlbase+"?type=find&name="+URLEncoder.encode(searchname, "UTF-8")+"&wantfull");
    BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()));
    String line;
    while ((line = br.readLine()) != null) {
      // Each line is expected to read "tag ### name"; the name becomes the key and the tag the
      // value.
      String parts[] = line.split(" ### ");
      if (parts.length < 2) {
        // Reading stops at the first line without the separator, and any later lines are ignored.
        break;
      }
      // If there are no tags, give it the service name as the tag name
      if (parts[0].length() == 0) {
        parts[0] = parts[1];
      }
      // A repeated name keeps the tag from the line that came last.
      ret.put(parts[1], parts[0]);
    }
    br.close();
    return ret;
  }

  /** Query the registrar and return the first spoc or spocs found
   * with the given services name and given protocol. */
  public static String findSpoc(String servicename, String protocol) throws IOException {
    ArrayList protocols = new ArrayList();
    protocols.add(protocol);
    return findSpoc(servicename, protocols);
  }

  /** Query the registrar and return the first spoc or spocs found
      with the given services name and given set of protocols.
      Returns the first spoc found with one of the given protocols,
      if this does not find a spoc, returns null.*/
  public static String findSpoc(String servicename, List protocols) throws IOException {
    String urlbase = System.getProperty(REGISTRAR_HOME, REGISTRAR_HOME_DEFAULT);
    URL u = new URL(urlbase + "?type=find&name="+URLEncoder.encode(servicename, "UTF-8"));
    BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()));
    String line;
    String uristring = null;
    // Lines are scanned in registrar order, so an earlier line with a less preferred protocol wins
    // over a later line with a preferred one.
    while ((line = br.readLine()) != null) {
      // Within one line, protocols are tried in list order.
      for (Iterator it = protocols.iterator(); it.hasNext(); ) {
        String protocol = (String) it.next();
        // Skip past the name, we don't look for it.
        int idx = line.indexOf(" ");
        // A line starting with a space, or holding none, is skipped because the name must come
        // first.
        if (idx > 0) {
          // Find the spoc url the right protocol.
          idx = line.indexOf(protocol+"://", idx);
        }
        if (idx > 0) {
          // The uri ends at the next space, or at the end of the line.
          int idxend = line.indexOf(" ", idx);
          if (idxend > 0) {
            uristring = line.substring(idx, idxend);
          } else {
            uristring = line.substring(idx);
          }
        }
        if (uristring != null) {
          break;
        }
      }
      if (uristring != null) {
        break;
      }
    }
    br.close();
    return uristring;
  }

  /** Given an uristring such as "spoc://mymachine:8888" or
   * "spocs://mymachine:8889", return the socket to the name specified
   * in the uristring.
   * No keystore is specified.
   */
  public static Socket socketFromURI(String uristring) throws Exception {
    return socketFromURI(uristring, null, null);
  }

  /** Given an uristring such as "spoc://mymachine:8888" or
   * "spocs://mymachine:8889", return the socket to the name specified
   * in the uristring.
   */
  public static Socket socketFromURI(String uristring, String keystore, char[] password) throws Exception {
    Socket socket;
    URI uri = new URI(uristring);
    String protocol = uri.getScheme();
    String hostname = uri.getHost();
    // The uri must give a port, because getPort returns -1 when none is present.
    int port = uri.getPort();
    if (protocol == null) {
      throw new Exception("No protocol specified in uri: '"+uristring+"'");
    } else if (protocol.equals("spoc")) {
      socket = new Socket(hostname, port);
    } else if (protocol.equals("spocs")) {
      KeyStore clientstore = KeyStore.getInstance( "jks" );
      if (keystore == null) {
        // Fall back to the client.store bundled next to this class.
        URL storeurl = AnnounceClient.class.getResource("client.store");
        // The same password opens both the bundled store and a store read from a file.
        clientstore.load(storeurl.openStream(), password);
      } else {
        clientstore.load(new FileInputStream(keystore), password);
      }
         
      String algorithm = KeyManagerFactory.getDefaultAlgorithm(); 
      KeyManagerFactory kmf = KeyManagerFactory.getInstance( algorithm ); 
      // The one store supplies both the client key and the trusted certificates.
      kmf.init( clientstore, password ); 
      
      String tmalg = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmalg);
      tmf.init(clientstore);
         
      SSLContext sslcontext = SSLContext.getInstance( "TLS" );
      // A null SecureRandom makes the context use the platform default.
      sslcontext.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null); 

      SSLSocketFactory sf = sslcontext.getSocketFactory();
      socket = sf.createSocket(hostname, port);
    } else {
      throw new Exception("Don't know how to connect to a spoc using a '"+protocol+"' protocol");
    }
    return socket;
  }
}
