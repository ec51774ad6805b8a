// Stand-in for the host's delete query: DELETE SQL with ? parameters; joins become a row-id subquery.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
	private final String tableName;
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public DeleteQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public String toSQL(List<Object> values) {
		String table = Column.quote(tableName);
		if (joins.isEmpty()) {
			return "DELETE FROM " + table + (criteria == null ? "" : " WHERE " + criteria.toSQL(values));
		}
		return "DELETE FROM " + table + " \"__T\" WHERE \"__T\"._ROWID_ IN (SELECT " + table + "._ROWID_"
				+ SelectQueryImpl.fromWhere(table, joins, criteria, null, values) + ")";
	}

	@Override
	public String toString() {
		List<Object> values = new ArrayList<>();
		return toSQL(values) + (values.isEmpty() ? "" : " " + values);
	}
}
