// Stand-in for the host's select query type.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	/** The query's own (live) list of select columns. */
	List<Column> getSelectColumns();

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	void setGroupByClause(GroupByClause groupByClause);

	/** The select columns, or every table's "*" when none were added. */
	List<Column> getResultColumns();

	/** SELECT with ? parameters; the values to bind are appended to values in order. */
	String toSQL(List<Object> values);

	/** The same query selecting the given columns instead. */
	String toSQL(List<Object> values, List<Column> selectColumns);
}
