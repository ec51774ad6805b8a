// Stand-in for the host's query column: a table column, or a SQL function over columns, criteria and values.
package com.adventnet.ds.query;

import java.sql.Types;
import java.util.List;
import java.util.Locale;

public class Column {
	private final String tableAlias;
	private final String columnName;
	private String columnAlias;
	private int type = Types.OTHER;
	private String function;
	private Object[] args;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		Column column = new Column(tableAlias, columnName);
		column.setColumnAlias(columnAlias);
		return column;
	}

	/** NAME(arg, ...); a Column argument is written as SQL, a Criteria as its condition, null as NULL, anything else as a bound value. The result belongs to the table of its first Column argument. */
	public static Column createFunction(String functionName, Object... args) {
		Column first = null;
		for (Object arg : args) {
			if (arg instanceof Column) {
				first = (Column) arg;
				break;
			}
		}
		Column column = new Column(first.tableAlias, first.columnName);
		column.function = functionName;
		column.args = args;
		return column;
	}

	/** The rule every query layer name follows: double-quoted and upper-cased. */
	public static String quote(String name) {
		return "\"" + name.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public int getType() {
		return type;
	}

	public void setType(int sqlType) {
		this.type = sqlType;
	}

	public boolean isFunction() {
		return function != null;
	}

	public String toSQL(List<Object> values) {
		if (function != null) {
			StringBuilder sb = new StringBuilder(function).append('(');
			for (int i = 0; i < args.length; i++) {
				sb.append(i > 0 ? ", " : "").append(valueSQL(args[i], values));
			}
			return sb.append(')').toString();
		}
		String prefix = tableAlias == null ? "" : quote(tableAlias) + ".";
		return "*".equals(columnName) ? prefix + "*" : prefix + quote(columnName);
	}

	static String valueSQL(Object value, List<Object> values) {
		if (value instanceof Column) {
			return ((Column) value).toSQL(values);
		}
		if (value instanceof Criteria) {
			return ((Criteria) value).toSQL(values);
		}
		if (value == null) {
			return "NULL";
		}
		values.add(value);
		return "?";
	}
}
