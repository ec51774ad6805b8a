// Stand-in for the host's DB utility: record counts and single-row lookups through the query layer.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.dmj.core.util.DmjUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBUtil {

	/** H2 runs in PostgreSQL mode, so the module's PostgreSQL branches apply. */
	public static String getActiveDBName() {
		return "postgres";
	}

	/** The first value of the first row of the query (its COUNT column) as an int, 0 when there is none; a query without select columns counts its rows. */
	public static int getRecordCount(SelectQuery query) throws DataAccessException {
		List<Column> columns = query.getSelectColumns();
		return count(query, columns.isEmpty() ? Collections.singletonList(Column.createFunction("COUNT", Column.getColumn(null, "*"))) : columns);
	}

	/** COUNT([DISTINCT] table.column) over the query's tables, joins and criteria. */
	public int getRecordCount(SelectQuery query, String tableName, String columnName, boolean distinct) throws DataAccessException {
		Column column = Column.getColumn(tableName, columnName);
		return count(query, Collections.singletonList(Column.createFunction("COUNT", distinct ? Column.createFunction("DISTINCT", column) : column)));
	}

	private static int count(SelectQuery query, List<Column> columns) throws DataAccessException {
		List<Object> values = new ArrayList<>();
		String sql = query.toSQL(values, columns);
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				java.sql.PreparedStatement ps = RelationalAPI.getInstance().prepare(connection, sql, values); java.sql.ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + sql, e);
		}
	}

	/** The first row of tableName whose columnName equals value, or null. */
	public static Row getRowFromDB(String tableName, String columnName, Object value) throws DataAccessException {
		return DmjUtil.getPersistenceLite().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL)).getFirstRow(tableName);
	}

	public static Object getValueFromDB(String tableName, String criteriaColumn, Object criteriaValue, String returnColumn) throws DataAccessException {
		Row row = getRowFromDB(tableName, criteriaColumn, criteriaValue);
		return row == null ? null : row.get(returnColumn);
	}
}
