/*
 * Builds the query that links directory users synced from an identity provider to their local
 * login accounts, and turns the domains it finds into OAuth login URLs grouped by directory type.
 * getOauthAaaLoginQuery is shared: getOAuthLogins calls it with the active-account filter to list
 * the domains that can be signed in through, and OAuthOPStateImpl calls it without that filter to
 * look up one user's login. getOAuthLogins groups the result by domain columns, sorts it by
 * directory type, and walks the rows with one builder per run of equal type. A failure on one row
 * is logged and skipped, and a failure of the whole query still returns whatever was collected,
 * possibly an empty list.
 */
package com.me.idps.op.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.ems.onpremise.uac.api.v1.service.UserAccountServiceImpl;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.sync.OAuthAccessAPI;
import com.me.idps.core.util.IdpsUtil;
import com.me.idps.op.oauth.model.login.OAuthLoginListModel;
import com.me.idps.op.oauth.model.login.OAuthLoginModel;
import com.me.idps.op.oauth.model.login.OauthLoginDomainDataModel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class OAuthLoginService {

    @Deprecated
    public static final int USER_ACTIVATED_SUCCESSFULLY = 1;
	
    /*
     * Builds a query over IdpUserLoginMapping joined with DirResRel, DMDomain and AaaLogin,
     * optionally restricted to active accounts, a domain, a tenant and a GUID
     */
    public static SelectQuery getOauthAaaLoginQuery(Long dmDomainIdFilter, String tenantId, String guid, List<Column> columns, boolean setActiveCri) {
	// A login matches only when both its login id equals the mapping's and its domain name equals
	// the DMDomain name, so the same login id in another domain is not joined.
	Criteria aaaLoginJoinCri=new Criteria(Column.getColumn("DMDomain", "NAME"), Column.getColumn("AaaLogin", "DOMAINNAME"), QueryConstants.EQUAL,false).and(new Criteria(Column.getColumn("IdpUserLoginMapping", "LOGIN_ID"),Column.getColumn("AaaLogin", "LOGIN_ID"), QueryConstants.EQUAL));
	// Only standalone Azure AD, Okta and GSuite domains qualify, whatever other filters are added
	// below.
	Criteria criteria=new Criteria(Column.getColumn("DMDomain", "CLIENT_ID"), new Integer [] {IDPconstants.STANDALONE_AZURE_AD, IDPconstants.OKTA_DIRECTORY, IDPconstants.GSUITE_DIRECTORY},QueryConstants.IN);
	if(setActiveCri) {
	    // An account counts as active only with REMARKS 1 and STATUS 0, the same test
	    // approveUserLoginDetails applies to a single account.
	    criteria = criteria.and(new Criteria(Column.getColumn("AaaAccountStatusExtn", "REMARKS"),1,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("AaaAccountStatusExtn", "STATUS"), 0, QueryConstants.EQUAL));
	}
	if (dmDomainIdFilter != null) {
	    // Both DMDomain and DirResRel are restricted to the same domain id; a null filter leaves
	    // every qualifying domain in.
	    criteria = criteria.and(new Criteria(Column.getColumn("DMDomain", "DOMAIN_ID"), dmDomainIdFilter, QueryConstants.EQUAL));
	    criteria = criteria.and(new Criteria(Column.getColumn("DirResRel", "DM_DOMAIN_ID"), dmDomainIdFilter, QueryConstants.EQUAL));
	}
	if (!IdpsUtil.isStringEmpty(tenantId)) {
	    criteria = criteria.and(new Criteria(Column.getColumn("DMDomain", "TENANT_ID"), tenantId, QueryConstants.EQUAL));
	}
	if (!IdpsUtil.isStringEmpty(guid)) {
	    criteria = criteria.and(new Criteria(Column.getColumn("DirResRel", "GUID"), guid, QueryConstants.EQUAL));
	}
	// AaaAccountStatusExtn, used in the active filter and by callers' columns, is not joined in
	// this method itself, so the query depends on these base joins to bring it in.
	List<Join> joins = UserAccountServiceImpl.getBaseJoinsForUserAccountDetails();
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IdpUserLoginMapping"));
	selectQuery.addJoin(new Join("IdpUserLoginMapping", "DirResRel", new String[]{"OBJ_ID"}, new String[]{"OBJ_ID"}, Join.INNER_JOIN));
	selectQuery.addJoin(new Join("DirResRel", "DMDomain", new String[]{"DM_DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN));
	selectQuery.addJoin(new Join("IdpUserLoginMapping", "AaaLogin", aaaLoginJoinCri, Join.INNER_JOIN));
	if (!joins.isEmpty()) {
	    for (Join join : joins) {
		// Null entries in the base join list are skipped rather than added.
		if (join != null) {
		    selectQuery.addJoin(join);
		}
	    }
	}
	selectQuery.setCriteria(criteria);
	selectQuery.addSelectColumns(columns);
	return selectQuery;
    }

    public static List<OAuthLoginModel> getOAuthLogins(String ip, String userAgentStr) {
	return getOAuthLogins(ip, userAgentStr, null, false);
    }
    
    /**
     * A null dmDomainIdFilter lists every qualifying domain; ip, userAgentStr and forcePrompt are
     * only passed through to the URL generator.
     */
    public static List<OAuthLoginModel> getOAuthLogins(String ip, String userAgentStr, Long dmDomainIdFilter, boolean forcePrompt) {
	OAuthLoginListModel.Builder oallmb = OAuthLoginListModel.newBuilder();
	OAuthLoginListModel oAuthLoginListModel;
	try {
	    List<Column> columns = Arrays.asList(Column.getColumn("DMDomain", "NAME"), Column.getColumn("DMDomain", "TENANT_ID"),Column.getColumn("DMDomain","DOMAIN_ID"),Column.getColumn("DMDomain","CLIENT_ID"),Column.getColumn("DMDomain","CUSTOMER_ID"));
	    SelectQuery selectQuery = getOauthAaaLoginQuery(dmDomainIdFilter, null, null, columns, true);
	    selectQuery.addSortColumn(new SortColumn(Column.getColumn("DMDomain", "CLIENT_ID"),true));
	    //Orders DMDomain rows by CLIENT_ID so that rows of the same domain type are consecutive;
	    //this helps to minimize duplicate OAuthAccessAPI getInstances which is done by the logic below;

	    selectQuery.setGroupByClause(new GroupByClause(columns));
	    // Grouping by the domain columns collapses the many active-user rows of a domain into one
	    // row per domain, so each domain gets a single URL.
	    DataObject dobj = IdpsUtil.getPersistenceLite().get(selectQuery);
	    if (dobj != null) {
		Iterator iterator = dobj.getRows("DMDomain");
		if (iterator != null && iterator.hasNext()) {
		    OAuthAccessAPI osa = null;
		    // The -1 sentinel makes the first row always start a new group; oalmb stays null until
		    // then, which is how the code tells that no group exists yet.
		    int prevDomainType = -1;
		    int oauthType = -1;
		    OAuthLoginModel.Builder oalmb = null;
		    while (iterator.hasNext()) {
			try {
			    Row row = (Row) iterator.next();
			    String domainName = row.getString("NAME");//No I18N
			    String tenantId = row.getString("TENANT_ID");//No I18N 
			    Long dmDomainId = row.getLong("DOMAIN_ID");//No I18N
			    Long customerID = row.getLong("CUSTOMER_ID");//No I18N
			    Integer domainType = row.getInt("CLIENT_ID");//No I18N
			    // With rows of types X, X, Y: the first X row creates a builder, the second X row
			    // only adds domain data, the Y row builds the X model, keeps it if it has domain
			    // data, and starts a new builder; the Y model is added after the loop.
			    if (domainType != prevDomainType) {//first row of a new domain type
				prevDomainType = domainType;
				oauthType = IdpsFactoryProvider.getIdpsAccessAPI(domainType).getOAuthType();
				osa = (OAuthAccessAPI) IdpsFactoryProvider.getOauthImpl(oauthType);
				if (oalmb != null) {
				    //oalmb != null means rows of the previous domain type were iterated and processed; 
				    OAuthLoginModel oalm = oalmb.build();
				    List<OauthLoginDomainDataModel> domainData = oalm.getDomainData();
				    if (domainData != null && !domainData.isEmpty()) {
					oallmb.addOauthLoginDetails(oalm);
				    }
				}
				oalmb = OAuthLoginModel.newBuilder();
				oalmb.setDomainType(domainType);
			    }

			    // When no OAuth implementation was found for the type, the row adds nothing, and
			    // its group is later dropped if all its rows were like that.
			    if (osa != null) {
				OauthLoginDomainDataModel.Builder olddmb = OauthLoginDomainDataModel.newBuilder();
				olddmb.setDomainName(domainName);
				// The LOGIN state is attached to the URL, so the provider's response is later
				// handled by OAuthOPStateImpl.LOGIN.
				olddmb.setOauthLoginUrl(osa.getInternalOauthUrlGenerator(ip, userAgentStr, customerID, dmDomainId, domainName, tenantId, null, OAuthOPStateImpl.LOGIN, forcePrompt, null));
				oalmb.addDomainData(olddmb.build());
			    }
			} catch (Exception e) {//a failure for one login must not affect the other logins
			    IDPSlogger.ERR.log(Level.SEVERE, "could not generate login url", e);
			}
			
		    }
		    if(oalmb != null) {
			//add the model of the last domain type iterated
			OAuthLoginModel oalm = oalmb.build();
			// dropped when empty, as the groups before it are
			if(oalm != null && oalm.getDomainData() != null && !oalm.getDomainData().isEmpty()) {
			    oallmb.addOauthLoginDetails(oalm);
			}
		    }
		}
	    }
	} catch (Exception e) {
	    IDPSlogger.ERR.log(Level.SEVERE, null, e);
	} finally {
	    // Building in finally means the list is returned even after an exception; it is logged
	    // only when at least one group was collected.
	    oAuthLoginListModel = oallmb.build();
	    if(!oAuthLoginListModel.getoAuthLoginModels().isEmpty()) {
		try {
		    IDPSlogger.OAUTH.log(Level.INFO, "oauth logins obtained : {0}",new Object[]{oAuthLoginListModel});
		}catch (Exception e) {
		    IDPSlogger.ERR.log(Level.SEVERE, null, e);
		}
	    }
	}

	return oAuthLoginListModel.getoAuthLoginModels();
    }
}
