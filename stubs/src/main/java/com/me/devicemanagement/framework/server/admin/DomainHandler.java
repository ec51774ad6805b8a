// Stand-in for the host's domain administration: the text of a domain error code.
package com.me.devicemanagement.framework.server.admin;

import com.adventnet.i18n.I18N;

public final class DomainHandler {

    private static final DomainHandler INSTANCE = new DomainHandler();

    private DomainHandler() {
    }

    public static DomainHandler getInstance() {
        return INSTANCE;
    }

    // The message of key dm.domain.error.<errorId>.
    public String getErrorMessageForErrorID(int errorId, int type) {
        return I18N.getMsg("dm.domain.error." + errorId);
    }
}
