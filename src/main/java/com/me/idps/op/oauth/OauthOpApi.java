/*
 * Adds on-premise error handling to the OAuth service interface: a NAT-not-configured error is
 * recorded against the domain's sync details and reported as handled, while any other error is
 * logged and reported as not handled.
 */
package com.me.idps.op.oauth;

import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.op.error.DmjOpErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.oauth.OauthServiceAPI;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;

import java.util.HashMap;
import java.util.logging.Level;

public interface OauthOpApi extends OauthServiceAPI {

	@Override
	default boolean handleDmjApiException(Long dmDomainID, DmjAPIException ex) {
		if(ex.getDmjApiError().equals(DmjOpErr.getInstance().natNotConfigured)){
			this.handleNatErr(dmDomainID);
			return true;
		}
		else {
			IDPSlogger.ERR.log(Level.SEVERE, "not handled in OauthOpApi_handleDmjApiException", ex);
			return false;
		}
	}
	
default void handleNatErr(Long dmDomainID){
    try{
            HashMap<String,Object> failureMap = new HashMap<String, Object>();
            
            // SYNC_STATUS is cleared and REMARKS holds the error's i18n key, so the domain's sync
            // record names the cause; a failure to save is logged, never thrown.
            failureMap.put("SYNC_STATUS", "");
            failureMap.put("REMARKS", DmjOpErr.getInstance().natNotConfigured.getErrorI18nKey());
            DMDomainSyncDetailsDataHandler.addOrUpdateADDomainSyncDetails(dmDomainID, failureMap);
    }catch(Exception e){
            IDPSlogger.ERR.log(Level.SEVERE, null, e);
    }
}
}
