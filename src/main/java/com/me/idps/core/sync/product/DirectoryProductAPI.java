package com.me.idps.core.sync.product;

import com.me.idps.core.oauth.OAuthStateImpl;
import com.me.idps.core.oauth.OauthState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Hooks a product (edition) implements to take part in directory events; registered under the
 * multi-value key idpsProdImpl. Every hook here is neutral: it does nothing or answers the core's
 * own value.
 */
public class DirectoryProductAPI {

    public void userActivated(DirProdImplRequest dirProdImplRequest) {
    }

    public void userDirDisabled(DirProdImplRequest dirProdImplRequest) {
    }

    public void userDeleted(DirProdImplRequest dirProdImplRequest) {
    }

    public void postSyncOPS(DirProdImplRequest dirProdImplRequest) throws Exception {
    }

    public void handleUpgrade(DirProdImplRequest dirProdImplRequest) throws Exception {
    }

    /**
     * args[0] is the purpose as a Byte; null when the core has no state for it.
     */
    public OauthState getOauthState(DirProdImplRequest dirProdImplRequest) throws Exception {
        return OAuthStateImpl.get((byte) dirProdImplRequest.args[0]);
    }

    public List<OauthState> getOauthReIntegPurposes(DirProdImplRequest dirProdImplRequest) {
        return Collections.singletonList(OAuthStateImpl.INTEGRATION);
    }

    public List<String> getAutoVADisabledTables(DirProdImplRequest dirProdImplRequest) {
        return new ArrayList<>();
    }

    public JSONObject doProdSpecificMEtracking(Long customerID, JSONObject input) {
        return null;
    }

    public List<String> getProdSpecificMeTrackingKeys(DirProdImplRequest dirProdImplRequest) {
        return new ArrayList<>();
    }

    /**
     * args[0] names the task; feature checks (CHECK_FEATURE_AVAILABILITY...) answer a Boolean.
     */
    public Object customHandling(DirProdImplRequest dirProdImplRequest) throws Exception {
        return null;
    }

    /**
     * Throws DmjAPIException to refuse the deletion.
     */
    public void approveDomainDeletion(DirProdImplRequest dirProdImplRequest) {
    }
}
