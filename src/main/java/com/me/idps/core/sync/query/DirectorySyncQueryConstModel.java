/*
 * Immutable pair of a query id and a timeout in seconds. It is made through a Builder that either
 * starts from the defaults (-1 and 0) or copies an existing instance via toBuilder. build hands
 * the Builder to the private constructor, which reads its two values back. The two fields carry
 * ByteSerial ids 1 and 2.
 */
package com.me.idps.core.sync.query;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

public final class DirectorySyncQueryConstModel implements ByteAble
{
    /**
     * @return the Builder
     */
    public static Builder newBuilder()
    {
        return new Builder(null);
    }

    /**
     * @return the Builder
     */
    public Builder toBuilder()
    {
        return new Builder(this);
    }

    public static class Builder
    {

        private int queryId;
        private int timeOutSeconds;

        /**
         * A null source gives queryId -1 and timeOutSeconds 0; otherwise both values are copied,
         * so toBuilder().setTimeOutSeconds(30).build() changes only the timeout.
         */
        private Builder(DirectorySyncQueryConstModel dsqcm)
        {
            boolean isNotNull = dsqcm != null;
            this.queryId = isNotNull ? dsqcm.getQueryId() : getDefaultQueryId();
            this.timeOutSeconds = isNotNull ? dsqcm.getTimeOutSeconds() : getDefaultTimeOutSeconds();
        }

        private Integer getQueryId()
        {
            return queryId;
        }

        private Integer getTimeOutSeconds()
        {
            return timeOutSeconds;
        }

        public Builder setQueryId(int ldsqId)
        {
            this.queryId = ldsqId;
            return this;
        }

        public Builder setTimeOutSeconds(int timeOutSeconds)
        {
            this.timeOutSeconds = timeOutSeconds;
            return this;
        }

        public DirectorySyncQueryConstModel build()
        {
            return new DirectorySyncQueryConstModel(this);
        }

    }

    @ByteSerial(id = 1)
    private final int queryId;

    @ByteSerial(id = 2)
    private final int timeOutSeconds;

    /**
     * Delegates with a null Builder, so an instance made this way holds the defaults -1 and 0.
     */
    private DirectorySyncQueryConstModel()
    {
        this(null);
    }

    private DirectorySyncQueryConstModel(Builder builder)
    {
        boolean isNotNull = builder != null;
        // The Builder getters box int fields, so intValue never meets null here.
        this.queryId = isNotNull ? builder.getQueryId().intValue() : getDefaultQueryId();
        this.timeOutSeconds = isNotNull ? builder.getTimeOutSeconds().intValue() : getDefaultTimeOutSeconds();
    }

    public Integer getQueryId()
    {
        return queryId;
    }

    public Integer getTimeOutSeconds()
    {
        return timeOutSeconds;
    }

    private static int getDefaultQueryId()
    {
        return -1;
    }

    private static int getDefaultTimeOutSeconds()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        // For queryId 2003 and timeout 30 this yields QueryConst(2003, 30).
        return String.format("QueryConst(%s, %s)", new Object[] {this.queryId, this.timeOutSeconds});
    }

}
