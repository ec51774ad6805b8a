// Stand-in for the host's update query type.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {
	/** The last value set for a column wins; a Column value is written as that column's SQL. */
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	void addJoin(Join join);

	/** UPDATE with ? parameters; the values to bind are appended in order. */
	String toSQL(List<Object> values);
}
