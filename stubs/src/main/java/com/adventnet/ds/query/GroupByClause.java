// Stand-in for the host's GROUP BY clause.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
	private final List<Column> groupByColumns;

	public GroupByClause(List<Column> groupByColumns) {
		this.groupByColumns = new ArrayList<>(groupByColumns);
	}

	public String toSQL(List<Object> values) {
		StringBuilder sb = new StringBuilder(" GROUP BY ");
		for (int i = 0; i < groupByColumns.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(groupByColumns.get(i).toSQL(values));
		}
		return sb.toString();
	}
}
