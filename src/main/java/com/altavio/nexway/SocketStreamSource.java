/*
 * Opens TCP connections to a host that is resolved once, at construction. Each newStreamPair call
 * makes a new socket and returns a two-element array: slot 0 holds the input side, either a UTF-8
 * JavaReader or the buffered raw stream, and slot 1 holds a JavaOutputStream over the socket's
 * output. The no-argument form asks for the reader.
 */
package com.altavio.nexway;

import com.altavio.internal.JavaOutputStream;
import com.altavio.internal.JavaReader;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class SocketStreamSource implements NexusStreamSource {
    // -----------------------------
    // Private members

    private final InetAddress nexusAddr;
    private final int portNum;

    // -----------------------------
    // Public constructors

    public SocketStreamSource(String nexusHostname, int socketPort)
    throws UnknownHostException, RbxIOException {
	// The name is resolved here, so an unknown host fails at construction with
	// UnknownHostException rather than later, when connecting.
	nexusAddr = InetAddress.getByName(nexusHostname);
	portNum = socketPort;
    }

    // -----------------------------
    // Public methods

    public String getLocation() {
	return nexusAddr.getHostName();
    }

    public String getType() {
	return "TCP/IP Stream";
    }

    public Object[] newStreamPair() throws RbxIOException {
	return newStreamPair(true);
    }

    public Object[] newStreamPair(boolean getReader) throws RbxIOException {

        try {
	    Socket socket = new Socket(nexusAddr, portNum);
	    Object[] streams = new Object[2];
	    InputStream is = new BufferedInputStream(socket.getInputStream());
	    RbxOutputStream os = new JavaOutputStream(socket.getOutputStream());
	    if (getReader) {
		streams[0] = new JavaReader(new InputStreamReader(is,"UTF-8"));
	    } else {
		streams[0] = is;
	    }
	    streams[1] = os;

	    return streams;

	} catch (IOException ex) {
	    // Any IOException from connecting or from opening the socket streams becomes this single
	    // RbxIOException, with a fixed message.
	    throw new RbxIOException("Nexus not found on host.");
	}
    }
}
