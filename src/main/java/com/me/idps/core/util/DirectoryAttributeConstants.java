package com.me.idps.core.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key under which a directory provider posts each attribute of an object. The sync engine reads a
 * posted object by these keys and stores each value under its attribute id.
 */
public final class DirectoryAttributeConstants {

	public static final String GUID = "objectGUID";
	public static final String RESOURCE_TYPE = "RESOURCE_TYPE";
	public static final String ADD_SUFFIX = ":add";

	/**
	 * Attribute id to posted key. Id 118 (status) is the only integer attribute; 102 holds a list of
	 * member GUIDs.
	 */
	public static final Map<Long, String> ATTR_KEYS;

	static {
		Map<Long, String> attrKeys = new LinkedHashMap<>();
		attrKeys.put(2L, DirectoryConstants.USER_NAME);
		attrKeys.put(102L, "member");
		attrKeys.put(103L, "description");
		attrKeys.put(104L, "name");
		attrKeys.put(106L, DirectoryConstants.EMAIL);
		attrKeys.put(107L, "cn");
		attrKeys.put(108L, DirectoryConstants.LAST_NAME);
		attrKeys.put(109L, DirectoryConstants.FIRST_NAME);
		attrKeys.put(110L, DirectoryConstants.MIDDLE_NAME);
		attrKeys.put(111L, DirectoryConstants.DISPLAY_NAME);
		attrKeys.put(112L, DirectoryConstants.USER_PRINCIPAL_NAME);
		attrKeys.put(114L, "mobile");
		attrKeys.put(116L, "netBIOSName");
		attrKeys.put(117L, "distinguishedName");
		attrKeys.put(118L, "objectStatus");
		attrKeys.put(121L, "deviceId");
		attrKeys.put(151L, "department");
		ATTR_KEYS = Collections.unmodifiableMap(attrKeys);
	}

	private DirectoryAttributeConstants() {
	}

	/**
	 * Unknown ids give null.
	 */
	public static String getAttrKey(long attrId) {
		return ATTR_KEYS.get(attrId);
	}
}
