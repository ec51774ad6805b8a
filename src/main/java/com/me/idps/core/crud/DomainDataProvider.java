/*
 * Builds the query over all DMDomain columns that DMDomainDataHandler runs, narrowed by whichever
 * of customer, name, id and client arguments are given.
 */
package com.me.idps.core.crud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.dmj.core.util.DmjUtil;

/**
 * Builds DMDomain queries.
 */
public class DomainDataProvider {

    private DomainDataProvider() {
    }

    /**
     * All DMDomain columns, restricted by each argument that is not null.
     */
    public static SelectQuery getDMManagedDomainQuery(Long customerId, String domainName, Long domainId, Integer clientId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMDomain"));
        selectQuery.addSelectColumn(Column.getColumn("DMDomain", "*"));
        Criteria criteria = null;
        // values and columns are parallel arrays: index i of one pairs with index i of the other,
        // so both must change together.
        Object[] values = {customerId, domainName, domainId, clientId};
        String[] columns = {"CUSTOMER_ID", "NAME", "DOMAIN_ID", "CLIENT_ID"};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // Each non-null value adds an EQUAL criterion joined by AND to those before it;
                // for example, customerId 5 and clientId 3 give CUSTOMER_ID = 5 AND CLIENT_ID = 3.
                criteria = DmjUtil.andCriteria(criteria, new Criteria(Column.getColumn("DMDomain", columns[i]), values[i], QueryConstants.EQUAL));
            }
        }
        // When every argument is null, no criteria is set and the query returns every domain row.
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }
}
