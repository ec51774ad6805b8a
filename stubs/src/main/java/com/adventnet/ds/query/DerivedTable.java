// Stand-in for the host's derived table: a subquery joined under an alias.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedTable extends Table {
	private final SelectQuery subQuery;

	public DerivedTable(String tableAlias, SelectQuery subQuery) {
		super(tableAlias);
		this.subQuery = subQuery;
	}

	@Override
	public String toSQL(List<Object> values) {
		return "(" + subQuery.toSQL(values) + ") " + Column.quote(getTableAlias());
	}
}
