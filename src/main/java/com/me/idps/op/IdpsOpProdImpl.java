/*
 * Supplies the product hooks for directory sync in the on-premise build. It decides whether to
 * show the IDP_OAUTH_LOGIN message, reports login metrics through IdpOpMetricsDataHandler and uses
 * OAuthOPStateImpl when the parent has no OAuth state. It also runs the "OAUTH_LOGIN_MSG" custom
 * task, blocks domain deletion while login users exist, and deactivates the logins of deleted
 * directory users. The tracking key IDP_LOGIN matches the count column of the metrics query.
 */
package com.me.idps.op;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.ems.onpremise.uac.core.CoreUserUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductAPI;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.IdpsUtil;
import com.me.idps.mdmop.api.error.DmMdmOpErr;
import com.me.idps.op.oauth.OAuthOPStateImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IdpsOpProdImpl extends DirectoryProductAPI {

    public static final String IDP_LOGIN="IDP_LOGIN";
    /**
     * getProdSpecificMeTrackingKeys returns this same mutable list, so every caller shares one
     * instance.
     */
    private final List<String> keys=new ArrayList<>(Collections.singletonList(IDP_LOGIN));

   /**
    * Counts the customer's distinct Okta and standalone Azure AD domains, and the distinct logins
    * mapped to their directory objects. The left join keeps domains with no logins, so they are
    * still counted.
    */
   public static void hideOrShowOauthLoginMsg(final Long customerID) {
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMDomain"));
            selectQuery.addJoin(new Join("DMDomain","DirResRel",new String[]{"DOMAIN_ID"},new String[]{"DM_DOMAIN_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DirResRel","IdpUserLoginMapping",new String[]{"OBJ_ID"},new String[]{"OBJ_ID"},Join.LEFT_JOIN));

            selectQuery.setCriteria(new Criteria(Column.getColumn("DMDomain","CUSTOMER_ID"),customerID,QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DMDomain","CLIENT_ID"),new Integer[]{IDPconstants.OKTA_DIRECTORY,IDPconstants.STANDALONE_AZURE_AD},QueryConstants.IN))
            );
            selectQuery.addSelectColumn(IdpsUtil.getDistinctIntegerCountCaseExpressionColumn(Column.getColumn("DMDomain","DOMAIN_ID","oauthDomainCount")));
            selectQuery.addSelectColumn(IdpsUtil.getDistinctIntegerCountCaseExpressionColumn(Column.getColumn("IdpUserLoginMapping","LOGIN_ID","loginCount")));

            final JSONArray jsonArray=IdpsUtil.executeSelectQuery(selectQuery);
            if(jsonArray !=null && !jsonArray.isEmpty()){
                final JSONObject jsonObject = (JSONObject)jsonArray.get(0);
                final int loginCount = (Integer)jsonObject.get("loginCount");
                final int oauthDomainCount = (Integer)jsonObject.get("oauthDomainCount");
                IDPSlogger.ASYNCH.log(Level.INFO, "oauthDomainCount:{0}, loginCount:{1}",new Object[]{oauthDomainCount, loginCount});
                // For example, 2 OAuth domains with 0 logins may show the message, while 2 domains
                // with 1 login, or no OAuth domain at all, hide it.
                if(oauthDomainCount>0 && loginCount<=0){
                    // The cache key is "<customerID>_IDP_OAUTH_LOGIN". A missing entry becomes the
                    // string "null" and then false, so it counts as not yet shown. After the
                    // message is shown the entry is set to true, so it is shown only once while
                    // that cache entry lasts.
                    final Boolean msgShown = Boolean.valueOf(String.valueOf(ApiFactoryProvider.getCacheAccessAPI().getCache(customerID + "_" + "IDP_OAUTH_LOGIN")));
                    if (Boolean.FALSE.equals(msgShown)) {
                        MessageProvider.getInstance().unhideMessage("IDP_OAUTH_LOGIN",customerID);
                        ApiFactoryProvider.getCacheAccessAPI().putCache(customerID + "_" + "IDP_OAUTH_LOGIN", Boolean.valueOf(true));
                    }
                }else{
                    MessageProvider.getInstance().hideMessage("IDP_OAUTH_LOGIN",customerID);
                }
            }
        }catch (final Exception e) {
            // A failed query or cache call is only logged, so callers never see an exception from
            // this method.
            IDPSlogger.ERR.log(Level.SEVERE, null, e);
        }
    }

	@Override
	public void handleUpgrade(DirProdImplRequest dirProdImplRequest) throws Exception
	{
		super.handleUpgrade(dirProdImplRequest);
	}

	@SuppressWarnings("Duplicates")
	@Override
	public OauthState getOauthState(DirProdImplRequest dirProdImplRequest) throws Exception {
		// OAuthOPStateImpl is used only when the parent returns no state. In that case args[0]
		// must be a Byte holding the purpose.
		OauthState os = super.getOauthState(dirProdImplRequest);
		if (os == null)
		{
			byte purpose = (byte)dirProdImplRequest.args[0];
			return OAuthOPStateImpl.get(purpose);
		}
		return os;
	}

	@Override
	public JSONObject doProdSpecificMEtracking(final Long customerID, final JSONObject input) {
		// Only a null input starts a tracking update; a non-null input is ignored, and the method
		// always returns null.
		if(input == null) {
			IdpOpMetricsDataHandler.updateDirTrackingDetails(customerID);
		}
		return null;
	}

	@Override
	public List<String> getProdSpecificMeTrackingKeys(final DirProdImplRequest dirProdImplRequest) {
		return keys;
	}

	@Override
	public Object customHandling(final DirProdImplRequest dirProdImplRequest) throws Exception {
		super.customHandling(dirProdImplRequest);
		final Object[] args=dirProdImplRequest.args;
		// args[0] names the task. OAUTH_LOGIN_MSG needs args[1] to be the Long customer ID. An
		// empty or unknown task does nothing beyond the parent's handling.
		final String taskType=(String)args[0];
		if(!IdpsUtil.isStringEmpty(taskType)) {
			switch (taskType){
				case "OAUTH_LOGIN_MSG":
					final Long customerId=(Long)args[1];
					IdpsOpProdImpl.hideOrShowOauthLoginMsg(customerId);
					break;
			}
		}
		return null;
	}


	@Override
	public void approveDomainDeletion(final DirProdImplRequest dirProdImplRequest) {
		try {
			final Long dmDomainID=dirProdImplRequest.domainModel.getDomainId();
			// Any positive count blocks deletion. For example, 3 login users throw
			// loginUsersPresentError carrying 3, and the parent approval is never reached.
			final int loginUsers = IdpsFactoryProvider.getIdpsProdEnvAPI().getUsersCountFromDomainID(dmDomainID);
			if(loginUsers>0){
				throw new DmjAPIException(DmMdmOpErr.getInstance().loginUsersPresentError, loginUsers);
			}
			super.approveDomainDeletion(dirProdImplRequest);
		}catch (final DmjAPIException dmjApiException){
			throw dmjApiException;
		}catch (final Exception exp){
			throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
		}
	}

	@Override
	public void userDeleted(final DirProdImplRequest dirProdImplRequest) {
		try{
			final DomainModel domainModel= dirProdImplRequest.domainModel;
			final ArrayList<Long> resIDs = (ArrayList<Long>) dirProdImplRequest.args[0];
			IDPSlogger.ASYNCH.log(Level.INFO, "IdpsOpProdImpl {0} resource id of {1} : user Deleted",new Object[]{resIDs.toString(),domainModel});
			// Joins AaaLogin through IdpUserLoginMapping to DirResRel and deactivates the logins
			// whose RESOURCE_ID is in the deleted list. args[0] must be an ArrayList of Long
			// resource IDs.
			final UpdateQuery updateQuery=new CoreUserUtil().formDeActivateAccountStatusExtnRow(Arrays.asList(new Join("AaaLogin","IdpUserLoginMapping",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN),new Join("IdpUserLoginMapping","DirResRel",new String[]{"OBJ_ID"},new String[]{"OBJ_ID"},Join.INNER_JOIN)),new Criteria(Column.getColumn("DirResRel","RESOURCE_ID"),resIDs.toArray(new Long[0]),QueryConstants.IN));
			final int numOfRowsUpdated=DirectoryQueryutil.executeUpdateQuery(updateQuery,false);
			IDPSlogger.AUDIT.log(Level.WARNING, "{0} num of logins marked as not active", numOfRowsUpdated);
		}catch (final Exception exception){
			// Failures are logged and not rethrown, so the caller's user-deletion flow goes on.
			IDPSlogger.ERR.log(Level.SEVERE,null,exception);
		}
	}
}
