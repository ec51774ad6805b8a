// Stand-in for the host's query table: a table named in a query, written as "UPPER-CASED" SQL.
package com.adventnet.ds.query;

import java.util.List;

public class Table {
	private final String tableName;

	protected Table(String tableName) {
		this.tableName = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public String getTableAlias() {
		return tableName;
	}

	/** The FROM/JOIN item; a derived table appends its subquery's values to values. */
	public String toSQL(List<Object> values) {
		return Column.quote(tableName);
	}
}
