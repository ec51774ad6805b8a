package com.me.idps.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.model.DetailedDbOpsModel;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Runs update, delete and insert-select queries and returns the affected row count. The forms
 * given a DirectorySyncQueryConstant also record the count and duration on the sync token model
 * under the given block. The trailing flag is false at every call site and changes nothing here.
 */
public class DirectoryQueryutil {

    private interface SqlWork {
        int run(Connection connection) throws SQLException;
    }

    private DirectoryQueryutil() {
    }

    public static int executeUpdateQuery(UpdateQuery updateQuery, boolean flag) throws DataAccessException {
        return executeUpdateQuery(null, updateQuery, flag);
    }

    /**
     * Runs on the given connection without committing or closing it; a null connection gets a
     * connection of its own.
     */
    public static int executeUpdateQuery(Connection connection, UpdateQuery updateQuery, boolean flag) throws DataAccessException {
        return execute(connection, updateQuery, con -> RelationalAPI.getInstance().executeUpdate(con, updateQuery));
    }

    public static int executeDeleteQuery(DeleteQuery deleteQuery, boolean flag) throws DataAccessException {
        return execute(null, deleteQuery, con -> RelationalAPI.getInstance().executeDelete(con, deleteQuery));
    }

    public static int executeUpdateQuery(DirectorySyncQueryConstant queryConstant, DirectorySyncTokenModel directorySyncTokenModel, UpdateQuery updateQuery,
            String block, String msg, boolean flag) throws Exception {
        long start = System.currentTimeMillis();
        return record(queryConstant, directorySyncTokenModel, block, msg, executeUpdateQuery(updateQuery, flag), start);
    }

    /**
     * INSERT INTO tableName (the map's keys) SELECT the map's columns from the query's tables, joins,
     * criteria and grouping. The Object argument is null at every call site and is not used.
     */
    public static int executeInsertQuery(DirectorySyncQueryConstant queryConstant, DirectorySyncTokenModel directorySyncTokenModel, SelectQuery selectQuery,
            String tableName, HashMap<String, Column> colMap, Object unused, String block, String msg, boolean flag) throws Exception {
        long start = System.currentTimeMillis();
        int affectedRows = execute(null, selectQuery, con -> RelationalAPI.getInstance().executeInsert(con, tableName, colMap, selectQuery));
        return record(queryConstant, directorySyncTokenModel, block, msg, affectedRows, start);
    }

    private static int execute(Connection connection, Object query, SqlWork sqlWork) throws DataAccessException {
        try {
            if (connection != null) {
                return sqlWork.run(connection);
            }
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                return sqlWork.run(con);
            }
        } catch (SQLException e) {
            IDPSlogger.DBO.log(Level.SEVERE, "query failed: {0}", query);
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /**
     * Records on the token, under the block, a query that affected the rows since start (ms).
     */
    public static int record(DirectorySyncQueryConstant queryConstant, DirectorySyncTokenModel directorySyncTokenModel, String block, String msg,
            int affectedRows, long start) throws Exception {
        long duration = System.currentTimeMillis() - start;
        IDPSlogger.DBO.log(Level.INFO, "{0} {1} {2}: {3} rows in {4} ms", new Object[]{block, queryConstant, msg, affectedRows, duration});
        DetailedDbOpsModel.Builder builder = DetailedDbOpsModel.newBuilder();
        builder.setDuration(duration);
        directorySyncTokenModel.incrementDbPhaseOpsModel(block, builder.setAffectedRows(affectedRows).setDirectorySyncQueryConstant(queryConstant).build());
        return affectedRows;
    }
}
