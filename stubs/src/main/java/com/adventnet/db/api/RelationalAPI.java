// Stand-in for the host's relational API: JDBC connections to host.db.url (H2, PostgreSQL mode) and the query layer's SQL runner.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("host.db.url", "jdbc:h2:mem:idps;MODE=PostgreSQL;DB_CLOSE_DELAY=-1"));
	}

	/** The query's SQL; its values are bound in the same order by executeQuery. */
	public String getSelectSQL(SelectQuery query) {
		return query.toSQL(new ArrayList<Object>());
	}

	public PreparedStatement prepare(Connection connection, String sql, List<Object> values) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			ps.setObject(i + 1, values.get(i));
		}
		return ps;
	}

	public int executeUpdate(Connection connection, UpdateQuery query) throws SQLException {
		List<Object> values = new ArrayList<>();
		return run(connection, query.toSQL(values), values);
	}

	public int executeDelete(Connection connection, DeleteQuery query) throws SQLException {
		List<Object> values = new ArrayList<>();
		return run(connection, query.toSQL(values), values);
	}

	/** INSERT INTO table (map keys) SELECT (map values) FROM the query's tables, joins, criteria and grouping. */
	public int executeInsert(Connection connection, String tableName, Map<String, Column> columnMap, SelectQuery query) throws SQLException {
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(Column.quote(tableName)).append(" (");
		for (String column : columnMap.keySet()) {
			sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(Column.quote(column));
		}
		List<Object> values = new ArrayList<>();
		sb.append(") ").append(query.toSQL(values, new ArrayList<>(columnMap.values())));
		return run(connection, sb.toString(), values);
	}

	private int run(Connection connection, String sql, List<Object> values) throws SQLException {
		try (PreparedStatement ps = prepare(connection, sql, values)) {
			return ps.executeUpdate();
		}
	}

	/**
	 * Runs sql (the query's SQL, possibly with a suffix such as FOR UPDATE OF ..) binding the query's
	 * values. Returns one value array per row; fills columns with the column of each value ("*" expanded
	 * to the table's columns) and types with the database type names. A column typed INTEGER
	 * (Column.setType) is read as an Integer.
	 */
	public List<Object[]> executeQuery(Connection connection, SelectQuery query, String sql, List<Column> columns, List<String> types) throws SQLException {
		List<Object> values = new ArrayList<>();
		query.toSQL(values);
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(connection, sql, values); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			for (Column column : query.getResultColumns()) {
				if (!column.isFunction() && "*".equals(column.getColumnName())) {
					for (int i = columnCount(connection, column.getTableAlias()); i > 0; i--) {
						columns.add(Column.getColumn(column.getTableAlias(), md.getColumnLabel(columns.size() + 1)));
					}
				} else {
					columns.add(column);
				}
			}
			for (int i = 1; i <= md.getColumnCount(); i++) {
				types.add(md.getColumnTypeName(i));
			}
			while (rs.next()) {
				Object[] row = new Object[columns.size()];
				for (int i = 0; i < row.length; i++) {
					Object value = rs.getObject(i + 1);
					row[i] = value instanceof Number && columns.get(i).getType() == Types.INTEGER ? ((Number) value).intValue() : value;
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static int columnCount(Connection connection, String tableName) throws SQLException {
		int count = 0;
		try (ResultSet rs = connection.getMetaData().getColumns(null, connection.getSchema(), tableName.toUpperCase(Locale.ROOT), null)) {
			while (rs.next()) {
				count++;
			}
		}
		return count;
	}
}
