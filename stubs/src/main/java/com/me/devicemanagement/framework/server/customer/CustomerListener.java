// Stand-in for the host's customer listener type.
package com.me.devicemanagement.framework.server.customer;

public interface CustomerListener {

    void customerAdded(CustomerEvent customerEvent);

    void customerDeleted(CustomerEvent customerEvent);

    void customerUpdated(CustomerEvent customerEvent);

    void firstCustomerAdded(CustomerEvent customerEvent);
}
