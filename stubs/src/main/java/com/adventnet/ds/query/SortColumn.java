// Stand-in for the host's ORDER BY item.
package com.adventnet.ds.query;

import java.util.List;

public class SortColumn {
	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public String toSQL(List<Object> values) {
		return column.toSQL(values) + (ascending ? " ASC" : " DESC");
	}
}
