package com.me.idps.core.util;

import java.util.Collections;
import java.util.List;

/**
 * Tells the sync engine which attribute of a group type carries its members, and which resource
 * types those members may have.
 */
public final class DirectoryGroupOnConfig {

	private final long attrId;
	private final int resourceType;
	private final List<Integer> memberResourceTypes;

	public DirectoryGroupOnConfig(long attrId, int resourceType, List<Integer> memberResourceTypes) {
		this.attrId = attrId;
		this.resourceType = resourceType;
		this.memberResourceTypes = memberResourceTypes != null ? Collections.unmodifiableList(memberResourceTypes) : Collections.<Integer>emptyList();
	}

	public long getAttrId() {
		return attrId;
	}

	public int getResourceType() {
		return resourceType;
	}

	public List<Integer> getMemberResourceTypes() {
		return memberResourceTypes;
	}
}
