// Stand-in for the host's result range: skip startIndex rows (0-based), return at most numOfObjects.
package com.adventnet.ds.query;

public class Range {
	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects) {
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	public String toSQL() {
		return " LIMIT " + numOfObjects + " OFFSET " + startIndex;
	}
}
