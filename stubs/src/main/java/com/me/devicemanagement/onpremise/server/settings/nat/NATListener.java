// Stand-in for the on-premise host's NAT settings listener type.
package com.me.devicemanagement.onpremise.server.settings.nat;

import java.util.HashMap;

public interface NATListener {

    String isNATUpdateSafe(NATObject natObject);

    void natModified(NATObject natObject);

    HashMap setValuesInNATForm(HashMap hashMap);

    NATObject getNATports();
}
