// Stand-in for the host's query constants: the comparator codes Criteria understands.
package com.adventnet.ds.query;

public class QueryConstants {
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	public static final int LIKE = 2;
	public static final int GREATER_THAN = 5;
	public static final int LESS_EQUAL = 6;
	public static final int LESS_THAN = 7;
	public static final int IN = 8;
	public static final int NOT_IN = 9;
}
