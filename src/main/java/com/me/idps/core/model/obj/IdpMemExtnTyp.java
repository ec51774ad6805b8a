/*
 * Enum of membership change kinds, ADD with code 1 and REMOVE with code 2. get finds a kind by
 * scanning values and returns null for an unknown code. getStrictnessConfig returns the kind's own
 * code whatever class it is given.
 */
package com.me.idps.core.model.obj;

import com.me.dmj.core.serialize.ByteAble;

public enum IdpMemExtnTyp implements ByteAble
{
    ADD((byte) 1), REMOVE((byte) 2);

    private final byte type;

    private IdpMemExtnTyp(byte type)
    {
        this.type = type;
    }

    public byte getType()
    {
        return this.type;
    }

    public byte getStrictnessConfig(final Class<? extends ByteAble> clazz)
    {
        return this.getType();
    }

    public static IdpMemExtnTyp get(byte type)
    {
        final IdpMemExtnTyp[] types = IdpMemExtnTyp.values();
        for (IdpMemExtnTyp t : types)
        {
            if (t.getType() == type)
            {
                return t;
            }
        }
        return null;
    }
    
    static Class<? extends IdpMemExtnTyp> getImpl(final byte type)
    {
        final IdpMemExtnTyp t = IdpMemExtnTyp.get(type);
        return t != null ? t.getClass() : null;
    }
}
