package org.renvivel.util.archive;

/**
 * An NGAS node: its host name and tcp port.
 */
public class NgasHost {

    /** The host name */
    public final String host;

    /** The tcp port */
    public final int port;

    public NgasHost(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        // Example: host "localhost" and port 7777 give "localhost:7777".
        return host + ":" + port;
    }
}
