/*
 * Fixed catalogue of directory sync queries, each tied to a numeric id and a QueryType: inserts
 * use 1 and 1002–1033, updates 2001–2060, deletes 3001–3026, and NONE uses 20001. The constructor
 * checks that each constant's name begins with its type's name, so a mismatch fails when the enum
 * is first loaded. Constants are looked up either by name suffix through getInsert, getUpdate and
 * getDelete, or by id through get, which scans all values. toJson and toString expose only the
 * constant name.
 */
package com.me.idps.core.sync.query;

import com.me.dmj.core.serialize.ByteAble;

import org.json.JSONObject;

public enum DirectorySyncQueryConstant implements ByteAble
{
    /**
     * INSERT_INTO_TMP is the only insert outside the 1002–1033 run, and its id 1 is what get(1)
     * resolves.
     */
    INSERT_INTO_TMP(1, QueryType.INSERT),
    INSERT_CG_REL_GET_LISTENER_EVENTS(1002, QueryType.INSERT),
    INSERT_CUSTOM_GROUP(1003, QueryType.INSERT),
    INSERT_CUSTOM_GROUP_EXT(1004, QueryType.INSERT),
    INSERT_DIR_RES_INTO_MDM_RESOURCE(1005, QueryType.INSERT),
    INSERT_IDENTIFY_DUP_GUID(1006, QueryType.INSERT),
    INSERT_IDENTIFY_MAX_E_ATTR_AMONG_DUP_GUID(1007, QueryType.INSERT),
    INSERT_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_1(1008, QueryType.INSERT),
    INSERT_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_2(1009, QueryType.INSERT),
    INSERT_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_3(1010, QueryType.INSERT),
    INSERT_INTO_DIR_RES_REL(1011, QueryType.INSERT),
    INSERT_MAP_RES_TO_DIR_OBJ(1012, QueryType.INSERT),
    INSERT_POPULATE_EVENTS_1(1013, QueryType.INSERT),
    INSERT_POPULATE_EVENTS_2(1014, QueryType.INSERT),
    INSERT_POPULATE_EVENTS_3(1015, QueryType.INSERT),
    INSERT_POPULATE_EVENTS_4(1016, QueryType.INSERT),
    INSERT_POPULATE_EVENTS_5(1017, QueryType.INSERT),
    INSERT_POPULATE_EVENTS_6(1018, QueryType.INSERT),
    INSERT_REG_DIR_OBJ_VAL_1(1019, QueryType.INSERT),
    INSERT_REG_DIR_OBJ_VAL_2(1020, QueryType.INSERT),
    INSERT_UNBIND_DELETED_RES(1021, QueryType.INSERT),
    INSERT_CG_IDP_TMP(1022, QueryType.INSERT),
    INSERT_CG_RES_TMP(1023, QueryType.INSERT),
    INSERT_USER_IDP_TMP(1024, QueryType.INSERT),
    INSERT_USER_RES_TMP(1025, QueryType.INSERT),
    INSERT_DEV_IDP_TMP(1026, QueryType.INSERT),
    INSERT_DEV_RES_TMP(1027, QueryType.INSERT),
    INSERT_DEV_RES_UNBIND_TMP(1028, QueryType.INSERT),
    INSERT_INTO_RESOURCE(1029, QueryType.INSERT),
    INSERT_ARRAY_TYPE_DIR_OBJ_VAL_1(1030, QueryType.INSERT),
    INSERT_ARRAY_TYPE_DIR_OBJ_VAL_2(1031, QueryType.INSERT),
    INSERT_AI_DEV_RES_BIND_TMP(1032, QueryType.INSERT),
    INSERT_AI_DEV_RES_UNBIND_TMP(1033, QueryType.INSERT),
    UPDATE_BRIDGE_TEMP_RES_WITH_DIR_RES_REL_1(2001, QueryType.UPDATE),
    UPDATE_BRIDGE_TEMP_RES_WITH_DIR_RES_REL_2(2002, QueryType.UPDATE),
    UPDATE_DETECT_DELETED_OBJECTS(2003, QueryType.UPDATE),
    UPDATE_DIR_OBJ_VAL_1(2004, QueryType.UPDATE),
    UPDATE_DIR_OBJ_VAL_2(2005, QueryType.UPDATE),
    UPDATE_EVENT_BIND_RES(2006, QueryType.UPDATE),
    UPDATE_EVENT_UNBIND_DELETED_RES(2007, QueryType.UPDATE),
    UPDATE_GET_MODIFIED_OBJ_DETAILS_BASED_ON_MDM_TABLES(2008, QueryType.UPDATE),
    UPDATE_HANDLE_GROUP_RES_DUPLICATES(2009, QueryType.UPDATE),
    UPDATE_HANDLE_RES_NAME_UPDATE_FOR_LOGIN_USERS_1(2010, QueryType.UPDATE),
    UPDATE_HANDLE_RES_NAME_UPDATE_FOR_LOGIN_USERS_2(2011, QueryType.UPDATE),
    UPDATE_HANDLE_RES_NAME_UPDATE_FOR_LOGIN_USERS_3(2012, QueryType.UPDATE),
    UPDATE_HANDLE_USER_RES_DUPLICATES_1(2013, QueryType.UPDATE),
    UPDATE_HANDLE_USER_RES_DUPLICATES_2(2014, QueryType.UPDATE),
    UPDATE_IDENTIFY_DUP_GUID_1(2015, QueryType.UPDATE),
    UPDATE_IDENTIFY_DUP_GUID_2(2016, QueryType.UPDATE),
    UPDATE_IDENTIFY_MAX_E_ATTR_AMONG_DUP_GUID(2017, QueryType.UPDATE),
    UPDATE_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_1(2018, QueryType.UPDATE),
    UPDATE_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_2(2019, QueryType.UPDATE),
    UPDATE_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_3(2020, QueryType.UPDATE),
    UPDATE_INSERT_INTO_DIR_RES_REL(2021, QueryType.UPDATE),
    UPDATE_INVALID_T_MAX_NE_ATTR_1(2022, QueryType.UPDATE),
    UPDATE_INVALID_T_MAX_NE_ATTR_2(2023, QueryType.UPDATE),
    UPDATE_INVALID_T_MAX_NE_ATTR_3(2024, QueryType.UPDATE),
    UPDATE_INVALID_T_MAX_NE_ATTR_4(2025, QueryType.UPDATE),
    UPDATE_MAP_RES_TO_DIR_OBJ(2026, QueryType.UPDATE),
    UPDATE_MARK_EVENT_SUCCEEDED(2027, QueryType.UPDATE),
    UPDATE_MARK_OBJ_MAX_ADDED_AT_FOR_NON_DUP_OBJ(2028, QueryType.UPDATE),
    UPDATE_PREPARE_ARR_VAL(2029, QueryType.UPDATE),
    UPDATE_PREPARE_RESOURCE(2030, QueryType.UPDATE),
    UPDATE_PROPAGATE_COLLATION(2031, QueryType.UPDATE),
    UPDATE_PROPAGATE_COLLATION_1(2032, QueryType.UPDATE),
    UPDATE_PROPAGATE_COLLATION_2(2033, QueryType.UPDATE),
    UPDATE_PROPAGATE_COLLATION_3(2034, QueryType.UPDATE),
    UPDATE_SET_RES_NAME(2035, QueryType.UPDATE),
    UPDATE_SET_RES_TIMESTAMP(2036, QueryType.UPDATE),
    UPDATE_SUSPEND_SYNC_TOKEN(2037, QueryType.UPDATE),
    UPDATE_TRANSMIT_DIR_OBJ_ID_TO_VAL_1(2038, QueryType.UPDATE),
    UPDATE_TRANSMIT_DIR_OBJ_ID_TO_VAL_2(2039, QueryType.UPDATE),
    UPDATE_TRANSMIT_DIR_OBJ_ID_TO_VAL_3(2040, QueryType.UPDATE),
    UPDATE_TRANSMIT_DUP_INTO_VAL_1(2041, QueryType.UPDATE),
    UPDATE_TRANSMIT_DUP_INTO_VAL_2(2042, QueryType.UPDATE),
    UPDATE_TRANSMIT_DUP_INTO_VAL_3(2043, QueryType.UPDATE),
    UPDATE_TRANSMIT_INTO_ARR_D_VAL(2044, QueryType.UPDATE),
    UPDATE_TRANSMIT_TO_VAL_1(2045, QueryType.UPDATE),
    UPDATE_TRANSMIT_TO_VAL_2(2046, QueryType.UPDATE),
    UPDATE_TRANSMIT_TO_VAL_3(2047, QueryType.UPDATE),
    UPDATE_UNBIND_DELETED_RES(2048, QueryType.UPDATE),
    UPDATE_BIND_RES_AI(2049, QueryType.UPDATE),
    UPDATE_UNBIND_RES_AI(2050, QueryType.UPDATE),
    /**
     * Ids here are not in declaration order: 2059 and 2060 come before 2051. get matches on the id
     * field, not on position, so declaration order does not change which constant an id resolves
     * to.
     */
    UPDATE_MANAGED_USER_LAST_NAME(2059, QueryType.UPDATE),
    UPDATE_MANAGED_USER_MOBILE(2060, QueryType.UPDATE),
    UPDATE_MANAGED_USER_EMAIL(2051, QueryType.UPDATE),
    UPDATE_MANAGED_USER_FIRST_NAME(2052, QueryType.UPDATE),
    UPDATE_MANAGED_USER_MIDDLE_NAME(2053, QueryType.UPDATE),
    UPDATE_MANAGED_USER_DISPLAY_NAME(2054, QueryType.UPDATE),
    UPDATE_GROUP_DESCRIPTION(2055, QueryType.UPDATE),
    UPDATE_RES_ID_TRANSMIT(2056, QueryType.UPDATE),
    UPDATE_DOMAIN_ID_TRANSMIT(2057, QueryType.UPDATE),
    UPDATE_RES_TYPE_TRANSMIT(2058, QueryType.UPDATE),
    DELETE_CG_REL_GET_LISTENER_EVENTS(3001, QueryType.DELETE),
    DELETE_EVENT_UNBIND_DELETED_RES(3002, QueryType.DELETE),
    DELETE_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_1(3003, QueryType.DELETE),
    DELETE_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_2(3004, QueryType.DELETE),
    DELETE_IDENTIFY_MAX_NE_ATTR_AMONG_DUP_GUID_3(3005, QueryType.DELETE),
    DELETE_INSERT_INTO_DIR_RES_REL(3006, QueryType.DELETE),
    DELETE_INVALID_ENTRIES_FROM_TEMP_1(3007, QueryType.DELETE),
    DELETE_INVALID_ENTRIES_FROM_TEMP_2(3008, QueryType.DELETE),
    DELETE_INVALID_ENTRIES_FROM_TEMP_VAL_1(3009, QueryType.DELETE),
    DELETE_INVALID_ENTRIES_FROM_TEMP_VAL_2(3010, QueryType.DELETE),
    DELETE_INVALID_ENTRIES_FROM_TEMP_VAL_3(3011, QueryType.DELETE),
    DELETE_INVALID_ENTRIES_FROM_TEMP_VAL_4(3012, QueryType.DELETE),
    DELETE_INVALID_NULL_EXT_ARRAY(3013, QueryType.DELETE),
    DELETE_MAP_RES_TO_DIR_OBJ(3014, QueryType.DELETE),
    DELETE_PROPAGATE_COLLATION(3015, QueryType.DELETE),
    DELETE_PROPAGATE_COLLATION_1(3016, QueryType.DELETE),
    DELETE_PROPAGATE_COLLATION_2(3017, QueryType.DELETE),
    DELETE_PROPAGATE_COLLATION_3(3018, QueryType.DELETE),
    DELETE_REG_DIR_OBJ_VAL_1(3019, QueryType.DELETE),
    DELETE_REG_DIR_OBJ_VAL_2(3020, QueryType.DELETE),
    DELETE_REMOVE_ARRAY_DIR_OBJ_VAL_1(3021, QueryType.DELETE),
    DELETE_REMOVE_ARRAY_DIR_OBJ_VAL_2(3022, QueryType.DELETE),
    DELETE_REMOVE_ARRAY_DIR_OBJ_VAL_3(3023, QueryType.DELETE),
    DELETE_REMOVE_ARRAY_DIR_OBJ_VAL_4(3024, QueryType.DELETE),
    DELETE_UNBIND_DELETED_RES(3025, QueryType.DELETE),
    DELETE_UNBIND_OBJ_VAL(3026, QueryType.DELETE),
    /**
     * NONE is the one constant whose type is QueryType.NONE, so it alone makes isNotNone return
     * false. Its id 20001 lies outside every other range.
     */
    NONE(20001, QueryType.NONE),;

    private final int queryId;
    private final QueryType queryType;

    /**
     * The name check runs for each constant while the enum initializes. INSERT_INTO_TMP paired
     * with QueryType.INSERT passes because its name starts with INSERT. Pairing it with UPDATE
     * would throw the RuntimeException, which the JVM reports as an ExceptionInInitializerError,
     * and the enum could not then be used.
     */
    private DirectorySyncQueryConstant(int queryId, QueryType queryType)
    {
        this.queryId = queryId;
        this.queryType = queryType;
        if (!name().startsWith(queryType.name()))
        {
            throw new RuntimeException("error on queryConst");
        }
    }
    
    /**
     * True for every constant except NONE.
     */
    public boolean isNotNone() {
    	return this.queryType != QueryType.NONE;
    }

    public int getQueryId()
    {
        return queryId;
    }

    public QueryType getQueryType()
    {
        return queryType;
    }

    /**
     * Prefixes DELETE_ and resolves through Enum.valueOf, so getDelete("UNBIND_OBJ_VAL") returns
     * DELETE_UNBIND_OBJ_VAL. An unknown suffix throws IllegalArgumentException rather than
     * returning null. A null argument becomes the text "DELETE_null" and fails the same way.
     */
    public static DirectorySyncQueryConstant getDelete(String s)
    {
        return valueOf("DELETE_" + s);
    }

    /**
     * Same as getDelete with the UPDATE_ prefix; for example, getUpdate("SET_RES_NAME") gives
     * UPDATE_SET_RES_NAME.
     */
    public static DirectorySyncQueryConstant getUpdate(String s)
    {
        return valueOf("UPDATE_" + s);
    }

    /**
     * Same as getDelete with the INSERT_ prefix; for example, getInsert("INTO_TMP") gives
     * INSERT_INTO_TMP.
     */
    public static DirectorySyncQueryConstant getInsert(String s)
    {
        return valueOf("INSERT_" + s);
    }

    /**
     * Returns -2 for every constant, whatever class is passed.
     */
    public byte getStrictnessConfig(Class<? extends ByteAble> byteableclass)
    {
        return -2;
    }

    /**
     * Returns this constant's query id and ignores the class argument, so the int form is the
     * declared id (2003 for UPDATE_DETECT_DELETED_OBJECTS) rather than the enum ordinal.
     */
    public int getStrictnessConfigAsIntForEnum(Class<? extends ByteAble> byteableclass)
    {
        return getQueryId();
    }

    /**
     * Linear scan over values() that returns the first constant whose id equals queryId; for
     * example, get(3026) gives DELETE_UNBIND_OBJ_VAL. An id that no constant carries, such as 0,
     * returns null.
     */
    public static DirectorySyncQueryConstant get(int queryId)
    {
        DirectorySyncQueryConstant dsqc[];
        int i = (dsqc = values()).length;
        for (int j = 0; j < i; j++)
        {
            DirectorySyncQueryConstant qc = dsqc[j];
            if (qc.getQueryId() == queryId)
            {
                return qc;
            }
        }

        return null;
    }

    /**
     * The byte widens to int before the id lookup, so getImpl((byte) 1) finds INSERT_INTO_TMP and
     * returns its runtime class. For these body-less constants that class is
     * DirectorySyncQueryConstant itself.
     */
    public static Class<? extends DirectorySyncQueryConstant> getImpl(byte queryId)
    {
        return get(queryId).getClass();
    }

    @Override
    public final JSONObject toJson()
    {
        // Produces a one-key object such as {"DirectorySyncQueryConstant":"NONE"}; the id and the
        // query type are not included.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("DirectorySyncQueryConstant", this.name());
        return jsonObject;
    }

    @Override
    public final String toString()
    {
        // Returns the bare constant name, the same text that valueOf accepts.
        return this.name();
    }
}
