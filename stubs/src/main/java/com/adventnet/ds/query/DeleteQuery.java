// Stand-in for the host's delete query type.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {
	void setCriteria(Criteria criteria);

	void addJoin(Join join);

	/** DELETE with ? parameters; the values to bind are appended in order. */
	String toSQL(List<Object> values);
}
