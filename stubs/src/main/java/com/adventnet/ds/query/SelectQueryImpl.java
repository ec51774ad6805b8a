// Stand-in for the host's select query: builds SELECT SQL with ? parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private GroupByClause groupByClause;
	private Range range;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public void addSelectColumns(List<Column> columns) {
		this.columns.addAll(columns);
	}

	public List<Column> getSelectColumns() {
		return columns;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	public List<Column> getResultColumns() {
		if (!columns.isEmpty()) {
			return columns;
		}
		List<Column> all = new ArrayList<>();
		all.add(Column.getColumn(table.getTableAlias(), "*"));
		for (Join join : joins) {
			all.add(Column.getColumn(join.getReferencedTable().getTableAlias(), "*"));
		}
		return all;
	}

	public String toSQL(List<Object> values) {
		return toSQL(values, getResultColumns());
	}

	public String toSQL(List<Object> values, List<Column> selectColumns) {
		StringBuilder sb = new StringBuilder("SELECT ");
		for (int i = 0; i < selectColumns.size(); i++) {
			Column column = selectColumns.get(i);
			sb.append(i > 0 ? ", " : "").append(column.toSQL(values));
			if (column.getColumnAlias() != null) {
				sb.append(" AS ").append(Column.quote(column.getColumnAlias()));
			}
		}
		sb.append(fromWhere(table.toSQL(values), joins, criteria, null, values));
		if (groupByClause != null) {
			sb.append(groupByClause.toSQL(values));
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			sb.append(i > 0 ? ", " : " ORDER BY ").append(sortColumns.get(i).toSQL(values));
		}
		return range == null ? sb.toString() : sb.append(range.toSQL()).toString();
	}

	/** " FROM table joins WHERE condition AND (criteria)", shared by the three query kinds. */
	static String fromWhere(String from, List<Join> joins, Criteria criteria, String condition, List<Object> values) {
		StringBuilder sb = new StringBuilder(" FROM ").append(from);
		for (Join join : joins) {
			sb.append(join.toSQL(values));
		}
		String where = criteria == null ? condition : (condition == null ? "" : condition + " AND ") + criteria.toSQL(values);
		return where == null ? sb.toString() : sb.append(" WHERE ").append(where).toString();
	}

	@Override
	public String toString() {
		List<Object> values = new ArrayList<>();
		return toSQL(values) + (values.isEmpty() ? "" : " " + values);
	}
}
