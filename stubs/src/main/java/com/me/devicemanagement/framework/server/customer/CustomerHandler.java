// Stand-in for the host's customer hub: keeps the customer listeners and tells them of a new customer.
package com.me.devicemanagement.framework.server.customer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CustomerHandler {

    private static final CustomerHandler INSTANCE = new CustomerHandler();
    private final List<CustomerListener> listeners = new CopyOnWriteArrayList<>();

    private CustomerHandler() {
    }

    public static CustomerHandler getInstance() {
        return INSTANCE;
    }

    public void addCustomerListener(CustomerListener listener) {
        listeners.add(listener);
    }

    // Called by the host after it has stored a new customer.
    public void customerAdded(Long customerId) {
        CustomerEvent event = new CustomerEvent(customerId);
        for (CustomerListener listener : listeners) {
            listener.customerAdded(event);
        }
    }
}
