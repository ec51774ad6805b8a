package com.me.idps.core.sync.asynch;

/**
 * One column update of a DirectorySyncDetails row: the column, its new value and whether the new
 * value is merged into (summed with) the stored one instead of replacing it.
 */
public final class DirSyncTokenUpdationReq {

	private final String column;
	private final Object newValue;
	private final boolean mergeOrIncrement;

	public DirSyncTokenUpdationReq(String column, Object newValue) {
		this(column, newValue, false);
	}

	public DirSyncTokenUpdationReq(String column, Object newValue, boolean mergeOrIncrement) {
		this.column = column;
		this.newValue = newValue;
		this.mergeOrIncrement = mergeOrIncrement;
	}

	public String getColumn() {
		return column;
	}

	public Object getNewValue() {
		return newValue;
	}

	public boolean isMergeOrIncrement() {
		return mergeOrIncrement;
	}
}
