// Stand-in for the on-premise host's NAT settings value: the public server name and port of the server.
package com.me.devicemanagement.onpremise.server.settings.nat;

public class NATObject {

    private final String natAddress;
    private final int natPort;

    public NATObject() {
        this(null, 0);
    }

    public NATObject(String natAddress, int natPort) {
        this.natAddress = natAddress;
        this.natPort = natPort;
    }

    // Null or empty when the host has no NAT address.
    public String getNatAddress() {
        return natAddress;
    }

    public int getNatPort() {
        return natPort;
    }
}
