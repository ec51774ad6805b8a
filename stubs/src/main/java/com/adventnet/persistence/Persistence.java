// Stand-in for the host's persistence service (what getPersistenceLite() returns): reads and writes Rows over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Persistence {
	private final RelationalAPI relationalAPI = RelationalAPI.getInstance();

	public DataObject get(SelectQuery query) throws DataAccessException {
		try (Connection connection = relationalAPI.getConnection()) {
			return get(connection, query, relationalAPI.getSelectSQL(query));
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.setCriteria(criteria);
		return get(query);
	}

	/**
	 * Runs sql (the query's SQL, possibly with a suffix) on the connection binding the query's values,
	 * and splits each result row into one Row per table. A table whose values are all null (no left-join
	 * match) gives no Row, and equal Rows of a table are kept once.
	 */
	public DataObject get(Connection connection, SelectQuery query, String sql) throws DataAccessException {
		List<Column> columns = new ArrayList<>();
		List<String> types = new ArrayList<>();
		List<Object[]> rows;
		try {
			rows = relationalAPI.executeQuery(connection, query, sql, columns, types);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + sql, e);
		}
		Map<String, List<Integer>> tables = new LinkedHashMap<>();
		for (int i = 0; i < columns.size(); i++) {
			tables.computeIfAbsent(columns.get(i).getTableAlias(), k -> new ArrayList<>()).add(i);
		}
		WritableDataObject dataObject = new WritableDataObject();
		Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
		for (Object[] values : rows) {
			for (Map.Entry<String, List<Integer>> table : tables.entrySet()) {
				List<Object> key = new ArrayList<>();
				for (int i : table.getValue()) {
					key.add(values[i] instanceof byte[] ? ByteBuffer.wrap((byte[]) values[i]) : values[i]);
				}
				if (key.stream().allMatch(v -> v == null) || !seen.computeIfAbsent(table.getKey().toUpperCase(Locale.ROOT), k -> new HashSet<>()).add(key)) {
					continue;
				}
				Row row = new Row(table.getKey());
				for (int i : table.getValue()) {
					Column column = columns.get(i);
					String name = column.isFunction() && column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
					row.load(name, values[i], types.get(i));
				}
				dataObject.load(row);
			}
		}
		return dataObject;
	}

	public DataObject constructDataObject() throws DataAccessException {
		return new WritableDataObject();
	}

	/** Inserts the rows added to the data object; generated and default values are set back on the same Row. */
	public DataObject add(DataObject dataObject) throws DataAccessException {
		return save(dataObject);
	}

	/** Inserts added rows and writes the changed columns of updated rows, by primary key. */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		return save(dataObject);
	}

	private DataObject save(DataObject dataObject) throws DataAccessException {
		WritableDataObject dobj = (WritableDataObject) dataObject;
		try (Connection connection = relationalAPI.getConnection()) {
			for (Row row : dobj.added) {
				insert(connection, row);
			}
			for (Row row : dobj.updated) {
				if (!row.changed.isEmpty()) {
					List<Object> values = new ArrayList<>();
					StringBuilder sb = new StringBuilder("UPDATE ").append(Column.quote(row.getTableName())).append(" SET ");
					for (String column : row.changed) {
						sb.append(values.isEmpty() ? "" : ", ").append(Column.quote(column)).append(" = ?");
						values.add(row.values().get(column));
					}
					sb.append(primaryKeyWhere(connection, row, values));
					try (PreparedStatement ps = relationalAPI.prepare(connection, sb.toString(), values)) {
						ps.executeUpdate();
					}
				}
				row.changed.clear();
			}
			dobj.added.clear();
			dobj.updated.clear();
			return dataObject;
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private void insert(Connection connection, Row row) throws SQLException {
		String table = Column.quote(row.getTableName());
		List<Object> values = new ArrayList<>(row.values().values());
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(table);
		StringBuilder marks = new StringBuilder();
		for (String column : row.values().keySet()) {
			sb.append(marks.length() == 0 ? " (" : ", ").append(Column.quote(column));
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		sb.append(") VALUES (").append(marks).append(')');
		List<String> unset = new ArrayList<>();
		try (ResultSet rs = connection.getMetaData().getColumns(null, connection.getSchema(), row.getTableName().toUpperCase(Locale.ROOT), null)) {
			while (rs.next()) {
				if (!row.values().containsKey(rs.getString("COLUMN_NAME"))) {
					unset.add(rs.getString("COLUMN_NAME"));
				}
			}
		}
		try (PreparedStatement ps = unset.isEmpty() ? connection.prepareStatement(sb.toString()) : connection.prepareStatement(sb.toString(), unset.toArray(new String[0]))) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			ps.executeUpdate();
			if (!unset.isEmpty()) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					ResultSetMetaData md = keys.getMetaData();
					if (keys.next()) {
						for (int i = 1; i <= md.getColumnCount(); i++) {
							row.load(md.getColumnLabel(i), keys.getObject(i), md.getColumnTypeName(i));
						}
					}
				}
			}
		}
		row.changed.clear();
	}

	private static String primaryKeyWhere(Connection connection, Row row, List<Object> values) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, connection.getSchema(), row.getTableName().toUpperCase(Locale.ROOT))) {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(Column.quote(column)).append(" = ?");
				values.add(row.values().get(column));
			}
		}
		if (sb.length() == 0) {
			throw new SQLException("no primary key on " + row.getTableName());
		}
		return sb.toString();
	}
}
