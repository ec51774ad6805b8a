/*
 * Dispatches a DirProdImplRequest by its eventType to the matching DirectoryProductAPI hook of
 * each product and folds their answers into one return value. Void hooks return null, list hooks
 * return a new list of the de-duplicated union, and value hooks return the first non-null answer,
 * while every product is still called.
 */
package com.me.idps.core.sync.product;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.idps.core.factory.IdpFactoryKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Hands an event to every registered product implementation, in registration order, and
 * combines their answers: lists are merged, the first non-null state or value wins, a feature is
 * available when one product says so. With no product registered the neutral base answers.
 */
public final class DirectoryProductOpsHandler {

    private DirectoryProductOpsHandler() {
    }

    public static Object invokeProductImpl(DirProdImplRequest dirProdImplRequest) throws Exception {
        List<DirectoryProductAPI> prodImpls = DmFactoryProvider.getMultiValueInstances(IdpFactoryKeys.getInstance().idpsProdImpl);
        // The base class stands in when nothing is registered, so the loop always calls at least
        // one implementation.
        if (prodImpls.isEmpty()) {
            prodImpls = Collections.singletonList(new DirectoryProductAPI());
        }
        Object result = null;
        // Keeps first-seen order and drops duplicates: two products that both return INTEGRATION
        // yield it once.
        Set<Object> merged = new LinkedHashSet<>();
        for (DirectoryProductAPI prodImpl : prodImpls) {
            Object prodResult = null;
            switch (dirProdImplRequest.eventType) {
                case FEATURE_PARAMS:
                case GET_FEATURE_VALUE_FROM_PRODUCT_RESOURCE:
                    // customHandling is called before the OR, so every product is asked. Example:
                    // the first product answers null and result becomes FALSE; the second answers
                    // TRUE and result becomes TRUE; any non-Boolean answer counts as false.
                    result = Boolean.TRUE.equals(prodImpl.customHandling(dirProdImplRequest)) || Boolean.TRUE.equals(result);
                    break;
                case CUSTOM_HANDLING:
                    prodResult = prodImpl.customHandling(dirProdImplRequest);
                    break;
                case GET_OAUTH_STATE:
                    prodResult = prodImpl.getOauthState(dirProdImplRequest);
                    break;
                case GET_OAUTH_REINTEG_PURPOSES:
                    merged.addAll(prodImpl.getOauthReIntegPurposes(dirProdImplRequest));
                    break;
                case GET_AUTO_VA_DISABLED_TABLES:
                    merged.addAll(prodImpl.getAutoVADisabledTables(dirProdImplRequest));
                    break;
                case APPROVE_DOMAIN_DELETION:
                    // A thrown refusal propagates out of the loop, so later products are not
                    // asked.
                    prodImpl.approveDomainDeletion(dirProdImplRequest);
                    break;
                case USER_DELETED:
                    prodImpl.userDeleted(dirProdImplRequest);
                    break;
                case USER_DIR_DISABLED:
                    prodImpl.userDirDisabled(dirProdImplRequest);
                    break;
                case USER_ACTIVATED:
                    prodImpl.userActivated(dirProdImplRequest);
                    break;
                case POST_SYNC_OPS:
                    prodImpl.postSyncOPS(dirProdImplRequest);
                    break;
                case GET_ME_TRACKING_KEYS:
                    merged.addAll(prodImpl.getProdSpecificMeTrackingKeys(dirProdImplRequest));
                    break;
                case ME_TRACKING:
                    // args[0] is the customer id and args[1] the input object.
                    prodResult = prodImpl.doProdSpecificMEtracking((Long) dirProdImplRequest.args[0], (JSONObject) dirProdImplRequest.args[1]);
                    break;
            }
            // For feature events result is already a Boolean after the first product, so it is
            // never overwritten here.
            if (result == null) {
                result = prodResult;
            }
        }
        // The three list events return a fresh list of the merged values, even when it is empty.
        switch (dirProdImplRequest.eventType) {
            case GET_OAUTH_REINTEG_PURPOSES:
            case GET_AUTO_VA_DISABLED_TABLES:
            case GET_ME_TRACKING_KEYS:
                return new ArrayList<>(merged);
            default:
                return result;
        }
    }
}
