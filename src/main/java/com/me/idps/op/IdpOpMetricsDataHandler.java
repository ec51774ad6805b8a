/*
 * Counts, per customer, the logins mapped to directory objects and hands that count to the
 * inherited tracking updater. updateDirTrackingDetails opens a connection, builds the query with
 * getOauthLoginCountQuery and passes both to updateDirTrackingData. The connection is closed in
 * the finally block, and any failure is logged rather than thrown. A null customer ID leaves the
 * query unfiltered, so it returns one row for each customer.
 */
package com.me.idps.op;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.sync.synch.DirectoryMetricsDataHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

public class IdpOpMetricsDataHandler extends DirectoryMetricsDataHandler
{

	/**
	 * Inner joins run from CustomerInfo through DMDomain and DirResRel to IdpUserLoginMapping, so
	 * a customer with no mapped login gets no row at all rather than a zero count. The count
	 * column is labelled IDP_LOGIN, which matches the tracking key that IdpsOpProdImpl reports.
	 */
	private static SelectQuery getOauthLoginCountQuery(final Long customerID){
		//To get Customer ID
		final Column custCol = Column.getColumn("CustomerInfo","CUSTOMER_ID");
		final Column loginIdCol = Column.getColumn("IdpUserLoginMapping","LOGIN_ID");

		final Criteria custCri = customerID != null ? new Criteria(Column.getColumn("CustomerInfo","CUSTOMER_ID"),customerID,QueryConstants.EQUAL):null;

		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
		selectQuery.addJoin(new Join("CustomerInfo","DMDomain",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("DMDomain","DirResRel",new String[]{"DOMAIN_ID"},new String[]{"DM_DOMAIN_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("DirResRel","IdpUserLoginMapping",new String[]{"OBJ_ID"},new String[]{"OBJ_ID"},Join.INNER_JOIN));
		selectQuery.addSelectColumn(custCol);
		// counts logins whose LOGIN_ID is not null
		selectQuery.addSelectColumn(getCountCol("IDP_LOGIN",new Criteria(loginIdCol, null, QueryConstants.NOT_EQUAL),loginIdCol));
		if(custCri != null){
			selectQuery.setCriteria(custCri);
		}
		// Grouping by customer ID gives one count per customer, because custCol is selected next
		// to an aggregate.
		selectQuery.setGroupByClause(new GroupByClause(new ArrayList(Arrays.asList(new Column[]{custCol}))));
		return selectQuery;
	}

	public static void updateDirTrackingDetails(Long customerID){
		Connection connection = null;
		try{
			connection = RelationalAPI.getInstance().getConnection();
			updateDirTrackingData(connection, getOauthLoginCountQuery(customerID));
		}
		catch(Exception ex)
		{
			IDPSlogger.ERR.log(Level.SEVERE, null, ex);
		}
		finally
		{
			try
			{
				// The connection stays null if getConnection threw, so it is closed only when it
				// was obtained.
				if(connection!=null) {
					connection.close();
				}
			}
			catch(Exception ex)
			{
				IDPSlogger.ERR.log(Level.SEVERE,null,ex);
			}
		}
	}

}
