// Stand-in for the host's update query: UPDATE SQL with ? parameters; joins become a row-id subquery.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName.toUpperCase(Locale.ROOT), value);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	/**
	 * Without joins: UPDATE "T" SET .. WHERE criteria. With joins, the target rows are those whose
	 * _ROWID_ the joined select returns, and a Column value is read from the joined row of the same
	 * target row.
	 */
	public String toSQL(List<Object> values) {
		String table = Column.quote(tableName);
		String target = joins.isEmpty() ? table : "\"__T\"";
		StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(joins.isEmpty() ? "" : " " + target).append(" SET ");
		int i = 0;
		for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
			sb.append(i++ > 0 ? ", " : "").append(Column.quote(entry.getKey())).append(" = ");
			if (!joins.isEmpty() && entry.getValue() instanceof Column) {
				String select = "SELECT " + ((Column) entry.getValue()).toSQL(values);
				sb.append('(').append(select).append(SelectQueryImpl.fromWhere(table, joins, criteria, table + "._ROWID_ = " + target + "._ROWID_", values)).append(" LIMIT 1)");
			} else {
				sb.append(Column.valueSQL(entry.getValue(), values));
			}
		}
		if (!joins.isEmpty()) {
			return sb.append(" WHERE ").append(target).append("._ROWID_ IN (SELECT ").append(table).append("._ROWID_")
					.append(SelectQueryImpl.fromWhere(table, joins, criteria, null, values)).append(')').toString();
		}
		return criteria == null ? sb.toString() : sb.append(" WHERE ").append(criteria.toSQL(values)).toString();
	}

	@Override
	public String toString() {
		List<Object> values = new ArrayList<>();
		return toSQL(values) + (values.isEmpty() ? "" : " " + values);
	}
}
