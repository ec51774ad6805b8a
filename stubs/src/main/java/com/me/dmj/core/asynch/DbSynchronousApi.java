// Stand-in for the host's row-locked update: selects the rows with a lock, hands each to the subclass, commits.
package com.me.dmj.core.asynch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.util.DmjUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public abstract class DbSynchronousApi<T> {

    protected abstract Object getConnectionObj();

    protected abstract Logger getLogger();

    protected abstract String getTableName();

    protected abstract boolean isMoreThanOneRowUpdateAllowed();

    protected abstract SelectQuery getSelectQuery();

    protected abstract Long getPartitionFeedForSynch();

    protected abstract ThreadPoolExecutorModel getTpe();

    protected abstract T handleRowLevelUpdate(DataObject dObj, Row row, Object connectionObj, Criteria criteria) throws Exception;

    @SuppressWarnings("unchecked")
    public T doRowLevelSynchronousUpdate() throws Exception {
        AerApi aerApi = DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi);
        if (aerApi != null && aerApi.isAsyncExecRequiredForSynch()) {
            AsyncExecReq<T> aer = new AsyncExecReq<T>(getTpe(), true) {
                @Override
                public T processData() throws Exception {
                    return update();
                }
            };
            aer.setPartitionFeed(getPartitionFeedForSynch());
            ExecutionService.executeAsynchronously(aer);
            return (T) aer.getResult();
        }
        return update();
    }

    // Uses the given connection (the caller commits), else its own transaction committed here.
    private T update() throws Exception {
        Object given = getConnectionObj();
        Connection connection = given != null ? (Connection) given : RelationalAPI.getInstance().getConnection();
        try {
            if (given == null) {
                connection.setAutoCommit(false);
            }
            String tableName = getTableName();
            SelectQuery selectQuery = getSelectQuery();
            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            if ("postgres".equalsIgnoreCase(DBUtil.getActiveDBName())) {
                sql += " FOR UPDATE OF " + tableName;
            }
            DataObject dObj = DmjUtil.execSelectQuery(connection, selectQuery, sql, getLogger());
            int numOfRows = dObj.isEmpty() ? 0 : dObj.size(tableName);
            if (numOfRows > 1 && !isMoreThanOneRowUpdateAllowed()) {
                throw new IllegalStateException(numOfRows + " rows of " + tableName + " match where one is allowed: " + sql);
            }
            T result = null;
            if (numOfRows > 0) {
                List<String> keyColumns = primaryKeyColumns(connection, tableName);
                Iterator<Row> rows = dObj.getRows(tableName);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    result = handleRowLevelUpdate(dObj, row, connection, pinRow(tableName, keyColumns, row, selectQuery));
                }
            }
            if (given == null) {
                connection.commit();
            }
            return result;
        } catch (Exception e) {
            if (given == null) {
                connection.rollback();
            }
            throw e;
        } finally {
            if (given == null) {
                connection.close();
            }
        }
    }

    private static List<String> primaryKeyColumns(Connection connection, String tableName) throws Exception {
        List<String> columns = new ArrayList<>();
        try (ResultSet keys = connection.getMetaData().getPrimaryKeys(null, null, tableName.toUpperCase())) {
            while (keys.next()) {
                columns.add(keys.getString("COLUMN_NAME"));
            }
        }
        return columns;
    }

    // The criteria of the row's primary key; the select's own criteria when the key is unknown or not selected.
    private static Criteria pinRow(String tableName, List<String> keyColumns, Row row, SelectQuery selectQuery) {
        Criteria criteria = null;
        for (String column : keyColumns) {
            Object value = row.get(column);
            if (value == null) {
                return selectQuery.getCriteria();
            }
            Criteria keyCri = new Criteria(Column.getColumn(tableName, column), value, QueryConstants.EQUAL);
            criteria = criteria == null ? keyCri : criteria.and(keyCri);
        }
        return criteria != null ? criteria : selectQuery.getCriteria();
    }
}
