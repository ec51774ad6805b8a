// Stand-in for the host's MDM message lookup, which shares the host's message texts.
package com.me.mdm.webclient.i18n;

import com.adventnet.i18n.I18N;

public final class MDMI18N {

    private MDMI18N() {
    }

    public static String getMsg(String key, Object[] args) {
        return I18N.getMsg(key, args);
    }
}
