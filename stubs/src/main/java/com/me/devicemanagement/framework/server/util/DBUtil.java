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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBUtil {

	/** H2 runs in PostgreSQL mode, so the module's PostgreSQL branches apply. */
	public static String getActiveDBName() {
		return "postgres";
	}

	/** COUNT([DISTINCT] table.column) over the query's tables, joins and criteria. */
	public int getRecordCount(SelectQuery query, String tableName, String columnName, boolean distinct) throws DataAccessException {
		Column column = Column.getColumn(tableName, columnName);
		List<Object> values = new ArrayList<>();
		String sql = query.toSQL(values, Collections.singletonList(Column.createFunction("COUNT", distinct ? Column.createFunction("DISTINCT", column) : column)));
		return count(sql, values);
	}

	/** The count the query selects as its first column. */
	public static int getRecordCount(SelectQuery query) throws DataAccessException {
		List<Object> values = new ArrayList<>();
		return count(query.toSQL(values), values);
	}

	private static int count(String sql, List<Object> values) throws DataAccessException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = RelationalAPI.getInstance().prepare(connection, sql, values); ResultSet rs = ps.executeQuery()) {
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
