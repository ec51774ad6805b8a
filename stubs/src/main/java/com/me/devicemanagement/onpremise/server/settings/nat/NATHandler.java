// Stand-in for the on-premise host's NAT settings hub: asks the listeners before a NAT change and tells them after.
package com.me.devicemanagement.onpremise.server.settings.nat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NATHandler {

    private static final NATHandler INSTANCE = new NATHandler();
    private final List<NATListener> listeners = new CopyOnWriteArrayList<>();

    private NATHandler() {
    }

    public static NATHandler getInstance() {
        return INSTANCE;
    }

    public void addNATListener(NATListener listener) {
        listeners.add(listener);
    }

    // Applies a NAT change: refused (false) when a listener does not answer "update_safe", else every listener is told.
    public boolean updateNAT(NATObject natObject) {
        for (NATListener listener : listeners) {
            if (!"update_safe".equals(listener.isNATUpdateSafe(natObject))) {
                return false;
            }
        }
        for (NATListener listener : listeners) {
            listener.natModified(natObject);
        }
        return true;
    }
}
