/*
 * Reacts to a change in NAT settings by resetting the stored OAuth redirect URI and then
 * re-syncing each managed domain whose type has OAuth support. The two steps have separate try
 * blocks, so a failed reset still lets the sync run. An exception during sync stops the remaining
 * domains and is only logged. The other callbacks always approve the update, return the form map
 * unchanged and supply an empty NAT object.
 */
package com.me.idps.op.oauth;

import com.me.devicemanagement.onpremise.server.settings.nat.NATListener;
import com.me.devicemanagement.onpremise.server.settings.nat.NATObject;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsAccessAPI;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.oauth.OauthUtil;
import com.me.idps.core.util.DirectoryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class OauthOpNatListenerImpl implements NATListener {

    @Override
    public String isNATUpdateSafe(NATObject natObject) {
        return "update_safe";
    }

    @Override
    public void natModified(NATObject natObject) {
        try {
            OauthUtil.getInstance().resetOauthRedirectUri();
        } catch (Exception ex) {
            IDPSlogger.ERR.log(Level.SEVERE, null, ex);
        }
        try {
            List<DomainModel> dmDomainProps = DMDomainDataHandler.getAllDMManagedDomains(null);
            if (dmDomainProps != null && !dmDomainProps.isEmpty()) {
                for (DomainModel dmDomainProp : dmDomainProps) {
                    int domainType = dmDomainProp.getClientId();
                    // Skips domains with a client id of zero or less, domains with no access API,
                    // and domain types whose OAuth type is not positive.
                    if (domainType > 0) {
                        IdpsAccessAPI iaa = IdpsFactoryProvider.getIdpsAccessAPI(domainType);
                        if (iaa != null) {
                            int oauthType = iaa.getOAuthType();
                            if (oauthType > 0) {
                                DirectoryUtil.syncDomain(dmDomainProp, false);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            IDPSlogger.OAUTH.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public HashMap setValuesInNATForm(HashMap hashMap) {
        return hashMap;
    }

    @Override
    public NATObject getNATports() {
        return new NATObject();
    }

}
