// Stand-in for the on-premise host's NAT settings value.
package com.me.devicemanagement.onpremise.server.settings.nat;

public class NATObject {
}
