// Stand-in for the host's per-thread customer context: the current customer id and the skip-customer-filter flag.
package com.me.devicemanagement.framework.server.customer;

public final class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();

    private CustomerInfoThreadLocal() {
    }

    public static String getCustomerId() {
        return CUSTOMER_ID.get();
    }

    public static void setCustomerId(String customerId) {
        CUSTOMER_ID.set(customerId);
    }

    public static String getSkipCustomerFilter() {
        return SKIP_CUSTOMER_FILTER.get();
    }

    public static void setSkipCustomerFilter(String skip) {
        SKIP_CUSTOMER_FILTER.set(skip);
    }

    public static void clear() {
        CUSTOMER_ID.remove();
        SKIP_CUSTOMER_FILTER.remove();
    }
}
