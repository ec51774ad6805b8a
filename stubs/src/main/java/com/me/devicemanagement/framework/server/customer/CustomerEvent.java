// Stand-in for the host's customer event: names the customer that was added, updated or deleted.
package com.me.devicemanagement.framework.server.customer;

public class CustomerEvent {

    public Long customerID;

    public CustomerEvent(Long customerID) {
        this.customerID = customerID;
    }

    @Override
    public String toString() {
        return "CustomerEvent{customerID=" + customerID + "}";
    }
}
