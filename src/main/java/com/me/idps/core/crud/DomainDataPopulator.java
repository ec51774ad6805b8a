package com.me.idps.core.crud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.idps.core.util.IdpsUtil;

import java.util.Map;
import java.util.Properties;

/**
 * Writes DMDomain rows.
 */
public class DomainDataPopulator {

    private DomainDataPopulator() {
    }

    /**
     * Adds the domain, or updates the row with the same NAME and CUSTOMER_ID, from the properties
     * keyed by DMDomain column name. Columns absent from the properties keep their values. Returns
     * the DataObject holding the written row, with its DOMAIN_ID.
     */
    public static DataObject addOrUpdateDMManagedDomain(Properties props) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DMDomain", "NAME"), props.get("NAME"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DMDomain", "CUSTOMER_ID"), props.get("CUSTOMER_ID"), QueryConstants.EQUAL));
        DataObject dobj = IdpsUtil.getPersistenceLite().get("DMDomain", criteria);
        boolean isNew = dobj == null || !dobj.containsTable("DMDomain");
        Row row = isNew ? new Row("DMDomain") : dobj.getFirstRow("DMDomain");
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            row.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        if (isNew) {
            dobj = IdpsUtil.getPersistenceLite().constructDataObject();
            dobj.addRow(row);
            dobj = IdpsUtil.getPersistenceLite().add(dobj);
        } else {
            dobj.updateRow(row);
            dobj = IdpsUtil.getPersistenceLite().update(dobj);
        }
        return dobj;
    }
}
