/*
 * Lazily creates one shared instance whose native methods, loaded from the localSock library,
 * connect, send and receive bytes, and disconnect using an int descriptor.
 */
package org.dalsabex.localsocket;

public class UnixSocket {

    private static volatile UnixSocket unixSocket;

    static {
        System.loadLibrary("localSock");
    }

    public static UnixSocket getUnixSocket() {
        // The check is repeated under the class lock so that racing first callers create only one
        // instance, and the volatile field lets other threads see it fully built.
        if (unixSocket == null) {
            synchronized (UnixSocket.class) {
                if (unixSocket == null) {
                    unixSocket = new UnixSocket();
                }
            }
        }

        return unixSocket;
    }

    public native int unixSocketConnect() throws Exception;

    public native int unixSocketSend(int socketFd, int dataLen, byte[] buf) throws Exception;

    public native int unixSocketRecv(int socketFd, byte[] recvBuf) throws Exception;

    public native void unixSocketDisConnect(int socketFd) throws Exception;

}
