// Stand-in for the host's DataAccess: reads through Persistence, creates and drops runtime tables.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class DataAccess {
	private static final Persistence PERSISTENCE = new Persistence();

	public static DataObject get(SelectQuery query) throws DataAccessException {
		return PERSISTENCE.get(query);
	}

	/** CREATE TABLE with the definition's columns, primary key and indexes; the module name changes nothing. */
	public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
		String table = Column.quote(tableDefinition.getTableName());
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		for (ColumnDefinition column : tableDefinition.getColumnList()) {
			String type = column.getDataType().toUpperCase(Locale.ROOT);
			// character types are variable-length here, so equal names compare equal whatever their length
			if (type.matches("N?VARCHAR|N?CHAR|SCHAR|CHARACTER VARYING")) {
				type = "VARCHAR" + (column.getMaxLength() > 0 ? "(" + column.getMaxLength() + ")" : "");
			}
			sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(Column.quote(column.getColumnName())).append(' ').append(type)
					.append(column.isNullable() ? "" : " NOT NULL");
		}
		if (tableDefinition.getPrimaryKey() != null) {
			sb.append(", CONSTRAINT ").append(Column.quote(tableDefinition.getPrimaryKey().getName())).append(" PRIMARY KEY (");
			for (String column : tableDefinition.getPrimaryKey().getColumnNames()) {
				sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(Column.quote(column));
			}
			sb.append(')');
		}
		sb.append(')');
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute(sb.toString());
			for (IndexDefinition index : tableDefinition.getIndexes()) {
				StringBuilder columns = new StringBuilder();
				for (IndexColumnDefinition column : index.getColumns()) {
					columns.append(columns.length() == 0 ? "" : ", ").append(Column.quote(column.getColumnName()));
				}
				statement.execute("CREATE INDEX " + Column.quote(index.getName()) + " ON " + table + " (" + columns + ")");
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		MetaDataUtil.addTableDefinition(tableDefinition);
	}

	public static void dropTable(String tableName) throws DataAccessException {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS " + Column.quote(tableName));
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}
}
