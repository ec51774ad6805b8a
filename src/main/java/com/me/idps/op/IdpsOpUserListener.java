/*
 * Maps console logins to directory users. userAdded finds the OAuth-domain objects that match the
 * login, adds one mapping row per object, and then refreshes the customers it found. userDeleted
 * reads the domains behind the login's mappings before it removes them, so it can still refresh
 * those customers afterwards. userModified runs the delete and then the add. Every handler logs
 * its failure and returns rather than throwing.
 */
package com.me.idps.op;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.UserListener;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.oauth.OauthUtil;
import com.me.idps.core.sync.synch.DirectoryMetricsDataHandler;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.IdpsUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

/**
 * Keeps IdpUserLoginMapping in step with the console logins of OAuth directory users: a login
 * added in an OAuth domain is mapped to the directory user of the same name (sAMAccountName or
 * userPrincipalName), a changed login is mapped anew, a deleted login loses its mappings, and the
 * customer's OAuth login hint is refreshed and its usage tracking updated either way.
 */
public class IdpsOpUserListener implements UserListener
{
	@Override
	public void userAdded(Long loginId)
	{
		try {
			// A login with no row, or with an empty domain name, is not a directory login, so
			// nothing is mapped.
			Row loginRow = DBUtil.getRowFromDB("AaaLogin", "LOGIN_ID", loginId);
			if (loginRow == null || IdpsUtil.isStringEmpty((String) loginRow.get("DOMAINNAME"))) {
				return;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirResRel"));
			selectQuery.addJoin(new Join("DirResRel", "DMDomain", new String[]{"DM_DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("DirResRel", "DirObjRegStrVal", new String[]{"OBJ_ID"}, new String[]{"OBJ_ID"}, Join.INNER_JOIN));
			// Only domains of the three OAuth client types whose name equals the login's domain
			// name are searched, and only objects whose attribute 2 or 112 holds the login name.
			selectQuery.setCriteria(new Criteria(Column.getColumn("DMDomain", "NAME"), loginRow.get("DOMAINNAME"), QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("DMDomain", "CLIENT_ID"), new Integer[]{IDPconstants.STANDALONE_AZURE_AD, IDPconstants.OKTA_DIRECTORY, IDPconstants.GSUITE_DIRECTORY}, QueryConstants.IN))
					.and(new Criteria(Column.getColumn("DirResRel", "DIR_RESOURCE_TYPE"), 2, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("DirObjRegStrVal", "ATTR_ID"), new Long[]{2L, 112L}, QueryConstants.IN))
					.and(new Criteria(Column.getColumn("DirObjRegStrVal", "VALUE"), loginRow.get("NAME"), QueryConstants.EQUAL, false)));
			// The DMDomain columns are selected so that refreshOauthLoginMsg can later find the
			// customers concerned.
			selectQuery.addSelectColumn(Column.getColumn("DirResRel", "OBJ_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DMDomain", "DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DMDomain", "CUSTOMER_ID"));
			DataObject dobj = IdpsUtil.getPersistenceLite().get(selectQuery);
			// When no object matches, no mapping is written and no customer is refreshed.
			if (!dobj.containsTable("DirResRel")) {
				return;
			}
			// All mappings for the login are collected and written in one add call.
			DataObject mappingDO = IdpsUtil.getPersistenceLite().constructDataObject();
			Iterator<Row> objRows = dobj.getRows("DirResRel");
			while (objRows.hasNext()) {
				// Each DirResRel row in the result gets its own mapping, so a name found in two
				// domains maps the login twice.
				Row mappingRow = new Row("IdpUserLoginMapping");
				mappingRow.set("OBJ_ID", objRows.next().get("OBJ_ID"));
				mappingRow.set("LOGIN_ID", loginId);
				mappingDO.addRow(mappingRow);
			}
			IdpsUtil.getPersistenceLite().add(mappingDO);
			IDPSlogger.AUDIT.log(Level.INFO, "login {0} mapped to its directory user", loginId);
			refreshOauthLoginMsg(dobj);
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
		}
	}

	@Override
	public void userModified(Long loginId)
	{
		// The delete runs first so that re-adding leaves no stale mapping. Customers of both the
		// old and the new mappings are refreshed.
		userDeleted(loginId);
		userAdded(loginId);
	}

	@Override
	public void userDeleted(Long loginId)
	{
		try {
			// The domains must be read before the delete, because once the mappings are gone this
			// join finds nothing.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IdpUserLoginMapping"));
			selectQuery.addJoin(new Join("IdpUserLoginMapping", "DirResRel", new String[]{"OBJ_ID"}, new String[]{"OBJ_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("DirResRel", "DMDomain", new String[]{"DM_DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("IdpUserLoginMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn("DMDomain", "DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DMDomain", "CUSTOMER_ID"));
			DataObject dobj = IdpsUtil.getPersistenceLite().get(selectQuery);

			DeleteQuery deleteQuery = new DeleteQueryImpl("IdpUserLoginMapping");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("IdpUserLoginMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			int numOfRowsDeleted = DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
			IDPSlogger.AUDIT.log(Level.INFO, "{0} directory mappings of login {1} removed", new Object[]{numOfRowsDeleted, loginId});
			refreshOauthLoginMsg(dobj);
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
		}
	}

	private static void refreshOauthLoginMsg(DataObject dobj) throws Exception
	{
		// With no mapped domain there is no customer to refresh.
		if (!dobj.containsTable("DMDomain")) {
			return;
		}
		// The set makes each customer refresh once. For example, three mappings in two domains of
		// customer 5 cause one refresh and one metrics task.
		Set<Long> customerIds = new HashSet<>();
		Iterator<Row> domainRows = dobj.getRows("DMDomain");
		while (domainRows.hasNext()) {
			customerIds.add((Long) domainRows.next().get("CUSTOMER_ID"));
		}
		for (Long customerId : customerIds) {
			OauthUtil.getInstance().hideOrShowOauthMessage(customerId);
			DirectoryMetricsDataHandler.enQueueUpdateTask(DomainModel.newBuilder().setCustomerId(customerId).build());
		}
	}
}
