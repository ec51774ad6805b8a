/*
 * Authorizes a request carrying encrypted OAuth integration details by rebuilding them into an
 * OauthUrlRequestor and checking it against the caller's session and the database.
 * getAuthorizedIntegDetails runs its checks in order: authentication, customer id match, any error
 * the requestor already carries, user id match, a CustomerInfo query narrowed by MSP user-mapping
 * and domain joins, and finally the purpose's duration rule. Most failures are not thrown but
 * returned as a map whose OAuthStateKey entry holds a copy of the requestor with a validation
 * error set; an empty query result returns null instead. The path-parameter authorize feeds the
 * integ_details value into that method, while the list overload does nothing.
 */
package com.me.idps.core.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.dmj.core.IdAuthorizer;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.util.IdpsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.ws.rs.core.MultivaluedMap;

public class OauthIntegAuthorizer implements IdAuthorizer
{	
	/**
	 * OAuthStateKey always holds the requestor, but X-Customer is added only when a customer id is
	 * known, so results from early failures may lack it.
	 */
	private static HashMap<String, Object> constructOur(OauthUrlRequestor our, Long nonNullCustId)
	{
		HashMap<String, Object> authorizedData = new HashMap<>();
		authorizedData.put("OAuthStateKey", our);
		if(nonNullCustId!=null) {
			authorizedData.put("X-Customer", nonNullCustId);
		}
		return authorizedData;
	}
	public static HashMap<String, Object> getAuthorizedIntegDetails(String customerIDstr, Long userID, String encryptedIntegDetails) throws Exception
	{
		IDPSlogger.OAUTH.log(Level.INFO, "encryptedIntegDetails:{0}",encryptedIntegDetails);
		// The requestor is rebuilt from the encrypted value together with the caller's userID; any
		// validation error it already carries is returned only after the customer id is settled.
		OauthUrlRequestor our = OauthUrlRequestor.newBuilder().buildFromEncryptedHash(encryptedIntegDetails,userID);
		IDPSlogger.OAUTH.log(Level.INFO, "authorizing {0} for auth url gen, customerIDstr:{1},userID:{2}",new Object[] {our,customerIDstr,String.valueOf(userID)});
		int clientId=our.getDomainType();
		long requestedAt=our.getRequestedAt();
		OauthState oauthState =our.getOauthState();
		Long reqUserId= our.getUserId();
		Long reqDomainId=our.getDomainId();
		long reqCustomerId=our.getCustomerId();
		String dmDomainName =our.getDomainName();
		
		// These hold the identity used by every later check: session values first, filled from the
		// requestor only when the session lacks them.
		Long nonNullCustId=null; 
		Long nonNullUserId=null; 
		//check customerIDstr if url were come from global.req
		if(!IdpsUtil.isStringEmpty(customerIDstr) && !customerIDstr.equalsIgnoreCase("All")) {
			nonNullCustId=Long.parseLong(customerIDstr);
		}
		//check user id
		if(userID!=null) {
			nonNullUserId=userID;
		}
		else {
			// With no session user, only purposes that accept unauthenticated use go on, and
			// nonNullUserId stays null until the requestor supplies one.
			boolean unAuthenticatedAcceptable=oauthState.isUnAthenticatedAcceptable();
			IDPSlogger.OAUTH.log(Level.WARNING, "unAuthenticatedAcceptable : {0}",unAuthenticatedAcceptable);
			if(!unAuthenticatedAcceptable) {
				/* UnAuthenticated Session */
				return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().unauthenticated)).buildFinal(), nonNullCustId);
			}
		}
		
		//check customer id;
		if(reqCustomerId!= 0) {
			// Reached only for a non-zero requestor customer id. Example: with no session customer
			// and requestor 7, the code adopts 7; with session 5 and requestor 7, it fails as
			// badRequest.
			if(nonNullCustId==null) {// This case not arrived otherthen global.req Path
				nonNullCustId=reqCustomerId;
			}
            else if(reqCustomerId!=nonNullCustId) {
            	/* Plain url: The customer user try to manipulate the customerId */
            	IDPSlogger.OAUTH.log(Level.SEVERE, "mismatch- nonNullCustId:{0},reqCustomerId:{1}",new Object[] {String.valueOf(nonNullCustId),String.valueOf(reqCustomerId)});
            	return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().badRequest)).buildFinal(), nonNullCustId);
            }
		}
		
		if(nonNullCustId==null) {// Checking security vulnerability globREq and client not have customerId
			return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().badRequest)).buildFinal(), nonNullCustId);
		}else if(our.getValidationErr()!=null) {
			return constructOur(our, nonNullCustId);
		}
		
		//check user id mismatch
		if(reqUserId!=null && !reqUserId.equals(0L)) {
			if(nonNullUserId==null) {
				nonNullUserId=reqUserId;
			}
            else if(!(reqUserId.equals(nonNullUserId))) {
            	/* Plain url: The user try to manipulate the userId
            	 * Abnormal case */
            	IDPSlogger.OAUTH.log(Level.SEVERE, "mismatch- nonNullUserId:{0},reqUserId:{1}",new Object[] {String.valueOf(nonNullUserId),String.valueOf(reqUserId)});
            	return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().badRequest)).buildFinal(), nonNullCustId);
            }
		}
		
		IDPSlogger.OAUTH.log(Level.INFO, "OauthIntegAuthorizer nonNullCustId:{0},nonNullUserId:{1}",new Object[] {nonNullCustId,nonNullUserId});
		
		// The query always filters CustomerInfo by the resolved customer; every join added below
		// is an inner join, so a missing mapping or domain row removes the customer row and ends
		// in an empty result.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo")); //No I18N

        Criteria criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), nonNullCustId, QueryConstants.EQUAL); //No I18N
        // In MSP mode the customer must be mapped to a login user; without a user id, any mapped
        // user satisfies the join.
        if(CustomerInfoUtil.getInstance().isMSP())
        {
        	/** For Security check join condition **/
			selectQuery.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"},
						new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN)); //No I18N
        	if(nonNullUserId!=null)
        	{
        		/** For Security check criteria and checks the user can access the customer data **/
                criteria=criteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping","DC_USER_ID"), nonNullUserId, QueryConstants.EQUAL));
        	}
        	/** For Security check column select **/
        	selectQuery.addSelectColumn(Column.getColumn("LoginUserCustomerMapping","DC_USER_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("LoginUserCustomerMapping","CUSTOMER_ID")); //No I18N
            
        } 
        
        // Domain checks run only for a non-zero domain id: the domain must belong to the customer,
        // its CLIENT_ID must equal the requestor's domain type, and its name must match when one
        // was given.
        if(reqDomainId!=null && !reqDomainId.equals(0L))
        {
        	/** For Security check join condition **/
			selectQuery.addJoin(new Join("CustomerInfo", "DMDomain",new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"},Join.INNER_JOIN)); //No I18N
        	// INTEGRATION also needs a sync-details row for the domain, whose FETCH_STATUS is read
        	// after the query.
        	if(oauthState.equals(OAuthStateImpl.INTEGRATION))
        	{
        		selectQuery.addJoin(new Join("DMDomain", "DMDomainSyncDetails",new String[]{"DOMAIN_ID"}, new String[]{"DM_DOMAIN_ID"},Join.INNER_JOIN)); //No I18N
        	}
        	/** For Security check criteria **/
			criteria = criteria.and(new Criteria(Column.getColumn("DMDomain", "CLIENT_ID"), clientId, QueryConstants.EQUAL)) //No I18N
			.and(new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), reqDomainId, QueryConstants.EQUAL)) //No I18N
			.and(new Criteria(Column.getColumn("DMDomain", "CUSTOMER_ID"), nonNullCustId, QueryConstants.EQUAL)); //No I18N
        	if(oauthState.equals(OAuthStateImpl.INTEGRATION))
        	{
        		criteria = criteria.and(new Criteria(Column.getColumn("DMDomainSyncDetails", "DM_DOMAIN_ID"), reqDomainId, QueryConstants.EQUAL)); //No I18N
        	}
            if(!IdpsUtil.isStringEmpty(dmDomainName))
            {
            	criteria = criteria.and(new Criteria(Column.getColumn("DMDomain", "NAME"), dmDomainName, QueryConstants.EQUAL)); //No I18N
            }
            /** For Security check column select **/
            selectQuery.addSelectColumn(Column.getColumn("DMDomain", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("DMDomain", "DOMAIN_ID"));//No I18N
        	if(oauthState.equals(OAuthStateImpl.INTEGRATION))
        	{
        		selectQuery.addSelectColumn(Column.getColumn("DMDomainSyncDetails", "FETCH_STATUS"));
        		selectQuery.addSelectColumn(Column.getColumn("DMDomainSyncDetails", "DM_DOMAIN_ID"));//No I18N
        	}
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID")); //No I18N
        try
        {
            DataObject dobj = IdpsUtil.getPersistenceLite().get(selectQuery);
            IDPSlogger.OAUTH.log(Level.INFO, "OauthIntegAuthorizer authorize got : {0}", new Object[]{dobj});
            if (dobj == null || dobj.isEmpty())
            {
                // Row combination doesn't exists
            	return null;
            }
            // Exactly one customer row is required; any other count is treated as unauthorized.
            int custSize = dobj.size("CustomerInfo"); //No I18N
            int dmDomainSize = dobj.size("DMDomain"); //No I18N
            int loginCustMappingSize = dobj.size("LoginUserCustomerMapping");
            if(custSize==1) {
            	if(CustomerInfoUtil.getInstance().isMSP())
                {
            		if(loginCustMappingSize<=0)
            		{
            			// Doesn't have access to this customer
            			return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().unauthorized)).buildFinal(), nonNullCustId);
            		}
                }
            	// Re-integration purposes are allowed without a matching domain
            	List<OauthState> reIntegOauths=IdpsUtil.getOauthReIntegPurposes();
            	// With no domain id, DMDomain is never joined and dmDomainSize is 0, so only
            	// re-integration purposes pass this check.
            	if(!reIntegOauths.contains(oauthState) && dmDomainSize==0)
		        {
            		// May be integration domain Unavailable or may not proper clientId or not a proper customers
            		return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().unauthorized)).buildFinal(), nonNullCustId);
		        }
            	// -1 is passed on when there is not exactly one domain row with sync details, e.g.
            	// a re-integration purpose without a domain id.
            	int syncFetchStatus=-1;
            	if(dmDomainSize==1 && dobj.containsTable("DMDomainSyncDetails"))
    			{
            		syncFetchStatus=(int) dobj.getRow("DMDomainSyncDetails").get("FETCH_STATUS");
    			}
            	// Age since requestedAt is converted from milliseconds to whole seconds by
            	// truncation (60,900 ms becomes 60); the purpose decides validity from the domain
            	// count, the sync status and that age.
            	boolean durationValid=oauthState.validateIRauthUrlDuration(our.getId(),dmDomainSize,syncFetchStatus,
            			TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - requestedAt));
            	
            	if(durationValid)
            	{
            		// On success X-Customer is always set, since nonNullCustId is non-null here.
            		HashMap<String, Object> authorizedData = new HashMap<>();
					authorizedData.put("OAuthStateKey", our);
					authorizedData.put("X-Customer", nonNullCustId);
					return authorizedData;
            	}
            	else {
            		/* Expiry Case. */
            		return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateSessionExpired)).buildFinal(), nonNullCustId);
            	}
            }
            else {
            	/* Abnormal case:
            	 * The customer userPri try to manipulate the domain. */
            	return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().unauthorized)).buildFinal(), nonNullCustId);
            }
        }
        catch(DataAccessException e)
        {
        	// Query failures become an internalServerError on the requestor instead of
        	// propagating; other exception types still propagate to the caller.
        	IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
        	return constructOur(our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().internalServerError)).buildFinal(), nonNullCustId);
        }
	}
	@Override
	public HashMap<String, Object> authorize(String customerIDstr, Long userID, String path, MultivaluedMap<String, String> pathParameters) throws Exception {
		// Only the first integ_details value is used; a missing parameter passes null on.
		String encryptedIntegDetails= pathParameters.getFirst("integ_details");
		return getAuthorizedIntegDetails(customerIDstr, userID, encryptedIntegDetails);
	}
	@Override
	public void authorize(String customerIDstr, Long userID, String pathParam, List<Object> idList)
	{
		// Nothing to do here 
	}
}
