// Stand-in for the host's console messages: which message is hidden for which customer.
package com.me.devicemanagement.framework.webclient.message;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageProvider {

    private static final MessageProvider INSTANCE = new MessageProvider();
    private final Map<String, Set<Long>> hiddenFor = new ConcurrentHashMap<>();

    private MessageProvider() {
    }

    public static MessageProvider getInstance() {
        return INSTANCE;
    }

    public void hideMessage(String messageName, Long customerId) {
        hiddenFor.computeIfAbsent(messageName, m -> ConcurrentHashMap.newKeySet()).add(customerId);
    }

    public void unhideMessage(String messageName, Long customerId) {
        Set<Long> customers = hiddenFor.get(messageName);
        if (customers != null) {
            customers.remove(customerId);
        }
    }

    public boolean isMessageHidden(String messageName, Long customerId) {
        Set<Long> customers = hiddenFor.get(messageName);
        return customers != null && customers.contains(customerId);
    }
}
