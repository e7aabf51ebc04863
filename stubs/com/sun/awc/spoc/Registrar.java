/*
 * Stand-in for the SPoC registrar, the CGI .../cgi-bin/spocinfo.cgi that
 * AnnounceClient and Cleanup query (the real one can't be had here).
 * An HTTP server on 127.0.0.1 that also answers requests sent to it as an
 * HTTP proxy.  Entries come from a file, one "name uri uri..." line each.
 *   type=find&name=REGEX   a line "name uri uri..." per entry whose name matches;
 *                          with &wantfull, " ### name ### uri uri..." (no tags)
 *   type=remove&id=NAME    drops that entry
 *
 * Usage: Registrar <port> <entries-file>
 */
package com.sun.awc.spoc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Registrar implements HttpHandler {
	public static final String PATH = "/cgi-bin/spocinfo.cgi";
	
	public HttpServer http;
	List entries = new ArrayList();
	
	public Registrar( int port, String file ) throws IOException {
		BufferedReader br = new BufferedReader( new FileReader( file ) );
		String line;
		while( ( line = br.readLine() ) != null ) {
			if( line.trim().length() > 0 ) {
				entries.add( line.trim() );
			}
		}
		br.close();
		http = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		http.createContext( PATH, this );
		http.start();
	}
	
	public void handle( HttpExchange exchange ) throws IOException {
		HashMap query = new HashMap();
		String raw = exchange.getRequestURI().getRawQuery();
		String[] params = raw == null ? new String[0] : raw.split( "&" );
		for( int i = 0; i < params.length; i++ ) {
			int eq = params[i].indexOf( '=' );
			query.put( eq < 0 ? params[i] : params[i].substring( 0, eq ),
				eq < 0 ? "" : URLDecoder.decode( params[i].substring( eq + 1 ), "UTF-8" ) );
		}
		StringBuffer answer = new StringBuffer();
		synchronized( entries ) {
			for( Iterator it = entries.iterator(); it.hasNext(); ) {
				String entry = (String)it.next();
				int space = entry.indexOf( ' ' );
				String name = space < 0 ? entry : entry.substring( 0, space );
				if( "remove".equals( query.get( "type" ) ) && name.equals( query.get( "id" ) ) ) {
					it.remove();
				} else if( "find".equals( query.get( "type" ) ) && name.matches( (String)query.get( "name" ) ) ) {
					if( query.containsKey( "wantfull" ) ) {
						entry = " ### " + name + " ### " + ( space < 0 ? "" : entry.substring( space + 1 ) );
					}
					answer.append( entry ).append( "\n" );
				}
			}
		}
		byte[] body = answer.toString().getBytes( "UTF-8" );
		exchange.sendResponseHeaders( 200, body.length );
		OutputStream out = exchange.getResponseBody();
		out.write( body );
		out.close();
	}
	
	public static void main( String[] args ) throws IOException {
		Registrar registrar = new Registrar( Integer.parseInt( args[0] ), args[1] );
		System.out.println( "Registrar at http://127.0.0.1:" + registrar.http.getAddress().getPort() + PATH );
	}
}
