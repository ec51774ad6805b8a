/*
 * Wraps a single string, serialized under id 1, in an object with a final field and a nested
 * Builder. newBuilder starts with the null default, setPostSyncOpsDetailsFilePath fills it, build
 * copies it into a new model, and toBuilder seeds a builder from a model.
 */
package com.me.idps.core.queue.adproc;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

public final class AdProcSyncNowModel implements ByteAble {

    @ByteSerial(id = 1)
    private final String postSyncOpsDetailsFilePath;

    /**
     * A null builder comes only from the private no-argument constructor and leaves the path null.
     */
    private AdProcSyncNowModel(Builder builder)
    {
        boolean isPrototype = builder == null;

        this.postSyncOpsDetailsFilePath = !isPrototype ? builder.getPostSyncOpsDetailsFilePath() : getDefaultPostSyncOpsDetailsFilePath();
    }

    private AdProcSyncNowModel()
    {
        this(null);
    }

    public static Builder newBuilder()
    {
        return new Builder(null);
    }

    public Builder toBuilder()
    {
        return new Builder(this);
    }

    public String getPostSyncOpsDetailsFilePath()
    {
        return postSyncOpsDetailsFilePath;
    }

    private static String getDefaultPostSyncOpsDetailsFilePath()
    {
        return null;
    }

    public static final class Builder
    {
        private String postSyncOpsDetailsFilePath;

        private String getPostSyncOpsDetailsFilePath()
        {
            return this.postSyncOpsDetailsFilePath;
        }

        /**
         * Null is accepted here; build then gives a model whose path is null, the same as the
         * default.
         */
        public Builder setPostSyncOpsDetailsFilePath(final String postSyncOpsDetailsFilePath)
        {
            this.postSyncOpsDetailsFilePath = postSyncOpsDetailsFilePath;
            return this;
        }

        private Builder(AdProcSyncNowModel adProcSyncNowModel)
        {
            boolean isPrototype = adProcSyncNowModel == null;

            this.postSyncOpsDetailsFilePath = !isPrototype ? adProcSyncNowModel.getPostSyncOpsDetailsFilePath() : getDefaultPostSyncOpsDetailsFilePath();
        }

        public AdProcSyncNowModel build()
        {
            return new AdProcSyncNowModel(this);
        }

    }
}
