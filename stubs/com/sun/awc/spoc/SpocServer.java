/*
 * Stand-in for the SPoC server, the host program that loads plug-in
 * services (the real one can't be had here).  It listens on 127.0.0.1,
 * plain (spoc://) and TLS (spocs://, key in stubs/server.store), reads
 * "<credential-type> <service>\r\n<credential>\r\n", answers "OK\r\n" and
 * hands the service a Session; it answers the announcer's question
 * "spoc:services:announcer\r\n" with "ID: <spoc name>\r\n".  The identity
 * is the credential text (the sign-in services are not rebuilt).  It is
 * its own PEP, permitting the members named at start, and its own
 * DataManager, an in-memory tree of ':'-separated entries.
 *
 * Usage: SpocServer <spoc-name> <port> <tls-port> <member,member,...> <service-class>...
 */
package com.sun.awc.spoc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SpocServer implements ServiceManager, PEP, DataManager {
	public static final String KEYSTORE = "stubs/server.store";
	public static final char[] KEYSTORE_PASSWORD = "spocstub".toCharArray();
	
	public ServerSocket plain;
	public ServerSocket secure;
	
	String name;
	Set members;
	HashMap services = new HashMap();
	TreeMap entries = new TreeMap();
	
	public SpocServer( String name, int port, int tlsport, Set members, Service[] svcs )
		throws Exception
	{
		this.name = name;
		this.members = members;
		for( int i = 0; i < svcs.length; i++ ) {
			services.put( svcs[i].getIdentifier(), svcs[i] );
			svcs[i].setDataManager( this );
			svcs[i].setServiceManager( this );
		}
		InetAddress local = InetAddress.getByName( "127.0.0.1" );
		KeyStore ks = KeyStore.getInstance( "jks" );
		ks.load( new FileInputStream( KEYSTORE ), KEYSTORE_PASSWORD );
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( ks, KEYSTORE_PASSWORD );
		SSLContext tls = SSLContext.getInstance( "TLS" );
		tls.init( kmf.getKeyManagers(), null, null );
		plain = new ServerSocket( port, 50, local );
		secure = tls.getServerSocketFactory().createServerSocket( tlsport, 50, local );
		listen( plain );
		listen( secure );
	}
	
	void listen( final ServerSocket ss ) {
		new Thread() {
			public void run() {
				try {
					while( true ) {
						final Socket sock = ss.accept();
						new Thread() {
							public void run() {
								handshake( sock );
							}
						}.start();
					}
				} catch( IOException ioe ) {
					//listener closed
				}
			}
		}.start();
	}
	
	void handshake( final Socket sock ) {
		try {
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			String request = readLine( in );
			int space = request.indexOf( ' ' );
			if( space < 0 ) {
				if( request.equals( "spoc:services:announcer" ) ) {
					out.write( ( "ID: " + name + "\r\n" ).getBytes() );
				}
				sock.close();
				return;
			}
			final String identity = readLine( in );
			Service svc = (Service)services.get( request.substring( space + 1 ) );
			if( svc == null || identity.length() == 0 ) {
				out.write( "DENIED\r\n".getBytes() );
				sock.close();
				return;
			}
			out.write( "OK\r\n".getBytes() );
			svc.acceptSession( new Session() {
				public PEP getPEP() {
					return SpocServer.this;
				}
				public String getIdentity() {
					return identity;
				}
				public Socket getSocket() {
					return sock;
				}
			} );
		} catch( IOException ioe ) {
			try {
				sock.close();
			} catch( IOException ioe2 ) {
			}
		}
	}
	
	/** Reads a line byte by byte, so nothing meant for the service is read ahead. */
	static String readLine( InputStream in ) throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while( ( c = in.read() ) >= 0 && c != '\n' ) {
			if( c != '\r' ) {
				line.append( (char)c );
			}
		}
		return line.toString();
	}
	
	public boolean checkPermit( String identity, String resource, String action ) {
		return members.contains( identity );
	}
	
	public synchronized void createEntry( String entry ) {
		if( !entries.containsKey( entry ) ) {
			entries.put( entry, new ArrayList() );
		}
	}
	
	public synchronized List getChildren( String entry ) {
		ArrayList children = new ArrayList();
		String prefix = entry + ":";
		for( Iterator it = entries.keySet().iterator(); it.hasNext(); ) {
			String child = (String)it.next();
			if( child.startsWith( prefix ) && child.indexOf( ':', prefix.length() ) < 0 ) {
				children.add( child.substring( prefix.length() ) );
			}
		}
		return children;
	}
	
	public synchronized List get( String entry ) {
		return (List)entries.get( entry );
	}
	
	public synchronized void set( String entry, List value ) {
		entries.put( entry, value );
	}
	
	public synchronized void removeEntry( String entry ) {
		for( Iterator it = entries.keySet().iterator(); it.hasNext(); ) {
			String child = (String)it.next();
			if( child.equals( entry ) || child.startsWith( entry + ":" ) ) {
				it.remove();
			}
		}
	}
	
	public static void main( String[] args ) throws Exception {
		Service[] svcs = new Service[args.length - 4];
		for( int i = 0; i < svcs.length; i++ ) {
			svcs[i] = (Service)Class.forName( args[i + 4] ).getDeclaredConstructor().newInstance();
		}
		SpocServer server = new SpocServer( args[0], Integer.parseInt( args[1] ),
			Integer.parseInt( args[2] ), new HashSet( Arrays.asList( args[3].split( "," ) ) ), svcs );
		System.out.println( "SPoC " + args[0] + " at spoc://127.0.0.1:" + server.plain.getLocalPort() +
			" and spocs://127.0.0.1:" + server.secure.getLocalPort() );
	}
}
