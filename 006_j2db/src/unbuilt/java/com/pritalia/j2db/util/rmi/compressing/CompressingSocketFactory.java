/*
 * Supplies RMI with server and client sockets that are created normally and then passed through
 * the compressing wrappers' static wrapSocket methods.
 */
package com.pritalia.j2db.util.rmi.compressing;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Implementation of {@link RMISocketFactory} that returns compressed sockets.
 */
public class CompressingSocketFactory extends RMISocketFactory
{
	
	@Override
	public ServerSocket createServerSocket(int port) throws IOException
	{
		return CompressingServerSocket.wrapSocket(new ServerSocket(port), true);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		// The Socket constructor connects before wrapping, so a refused connection or unknown host
		// surfaces here as an IOException.
		return CompressingSocket.wrapSocket(new Socket(host, port), true);
	}

}
