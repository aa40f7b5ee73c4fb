package com.altavio.nexus;

import com.altavio.internal.JavaOutputStream;
import com.altavio.internal.JavaReader;
import com.altavio.internal.Log;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxOutputStream;
import com.altavio.internal.RbxReader;
import com.altavio.internal.Thread_cp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**

 A NexusServer is a custom socket-oriented network server that creates
 a new InitRep for each new client who calls in.
 */

class NexusServer implements Runnable {

    private final int port;
    private final ServerSocket serverSocket;
    private final Thread_cp thread;

    /**
     * Binds the port here, so a port already in use fails construction rather than startup(). Only
     * the message of the IOException is kept. The thread is created but does not run until
     * startup().
     */
    NexusServer(int listenPort) throws RbxIOException {
        try {
            serverSocket = new ServerSocket(listenPort);
            port = listenPort;

            thread = new Thread_cp(this, "Usbor-Socket Server");
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    /**
     * Releases the listening socket if the server is collected without an explicit shutdown().
     */
    public void finalize() {
        shutdown();
    }

    /**
     Return the IP address we're bound to.
     */

    String getListenAddress() {
        // The constructor gives no local address, so this is the wildcard address, not one
        // interface.
        return serverSocket.getInetAddress().getHostAddress();
    }

    /**
     Return the port we're listening for connections on.
     */

    int getListenPort() {
        return port;
    }

    /**
     Set up an InitRep for the new connection and hand it to the Nexus.
     */

    private void initNewClient(Socket socket) {
        try {
            // getCanonicalHostName() may do a reverse DNS lookup, and it runs on the accept
            // thread.
            String clientLoc = socket.getInetAddress().getCanonicalHostName();
            RbxOutputStream os = new JavaOutputStream(
                    socket.getOutputStream());

            // The reader is buffered so that it pulls in data from the socket in large chunks.
            RbxReader reader = new JavaReader(new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), "UTF-8")));

            Log.get().log(2, this, null,
                    "New Client Calling from: " + clientLoc);

            // The rep is started before the Nexus is asked to maintain it.
            InitRep rep = new InitRep(clientLoc, reader, os);
            rep.startup();
            Nexus.get().maintainRep(rep);
        } catch (IOException ex) {
            // A failure with one client is only logged, and the accept loop keeps going.
            Log.get().log(ex);
            try {
                socket.close();
            } catch (IOException closeEx) {
            }
        }
    }

    /**
     Wait for new connections and instantiate an InitRep that
     services each connection.
     */

    public void run() {
        try {
            // The loop only ends when accept() throws, which closing the socket in shutdown()
            // causes.
            while (true) {
                initNewClient(serverSocket.accept());
            }
        } catch (IOException ex) {
            if (!serverSocket.isClosed()) {
                Log.get().log(ex);
            }
        }
    }

    void shutdown() {
        Log.get().trace(this, "shutdown", "begin");

        // The thread is halted, then the socket is closed so a blocked accept() returns, and only
        // then do we wait. Waiting before the close could block forever.
        thread.halt();

        try {
            serverSocket.close();
        } catch (IOException ex) {
        }

        try {
            thread.waitUntilHalted();
        } catch (InterruptedException ex) {
            // Restore the interrupt status so callers can still see it.
            Thread_cp.interruptCurrent();
        }

        Log.get().trace(this, "shutdown", "end");
    }

    /**
     Start the server thread.
     */

    void startup() {
        Log.get().trace(this, "startup", "begin");

        thread.start();

        Log.get().trace(this, "startup", "end");
    }

    public String toString() {
        return "NexusServer";
    }
}
