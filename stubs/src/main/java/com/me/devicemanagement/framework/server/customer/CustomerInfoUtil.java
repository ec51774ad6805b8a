// Stand-in for the host's edition info: SAS and MSP are off unless the settings host.sas / host.msp are true.
package com.me.devicemanagement.framework.server.customer;

public final class CustomerInfoUtil {

    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    private CustomerInfoUtil() {
    }

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isSAS() {
        return Boolean.getBoolean("host.sas");
    }

    public boolean isMSP() {
        return Boolean.getBoolean("host.msp");
    }
}
