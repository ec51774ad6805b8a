/*
 * Four query kinds, each with a byte code from 0 to 3. get maps a code back to its constant by
 * scanning values() and returns null for any other code. getStrictnessConfig returns that same
 * code.
 */
package com.me.idps.core.sync.query;

import com.me.dmj.core.serialize.ByteAble;

public enum QueryType implements ByteAble
{
    NONE((byte) 0),
    UPDATE((byte) 1),
    INSERT((byte) 2),
    DELETE((byte) 3);

    private final byte type;

    private QueryType(byte type)
    {
        this.type = type;
    }

    public byte getType()
    {
        return this.type;
    }

    public byte getStrictnessConfig(Class<? extends ByteAble> clazz)
    {
        return getType();
    }

    public static QueryType get(byte queryType)
    {
        QueryType qt[];
        int i = (qt = values()).length;
        for (int j = 0; j < i; j++)
        {
            QueryType type = qt[j];
            if (type.getType() == queryType)
            {
                return type;
            }
        }

        return null;
    }

    /**
     * getImpl((byte) 2) returns the runtime class of INSERT, which is QueryType itself.
     */
    static Class<? extends QueryType> getImpl(byte queryType)
    {
        return get(queryType).getClass();
    }
}
