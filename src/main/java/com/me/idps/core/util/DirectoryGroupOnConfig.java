package com.me.idps.core.util;

import java.util.List;

/**
 * Tells the sync engine which attribute of a group type carries its members. The member resource
 * types the providers pass are not used: they post only members of those types.
 */
public final class DirectoryGroupOnConfig {

	private final long attrId;
	private final int resourceType;

	public DirectoryGroupOnConfig(long attrId, int resourceType, List<Integer> memberResourceTypes) {
		this.attrId = attrId;
		this.resourceType = resourceType;
	}

	public long getAttrId() {
		return attrId;
	}

	public int getResourceType() {
		return resourceType;
	}
}
