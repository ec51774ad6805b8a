/*
 * Bundles six values (a resource type, a data path, end and start timestamps, a pre-processed
 * count and a validator allocation path) into a byte-serializable object with final fields, each
 * tagged with an id from 1 to 6. A nested Builder collects them through chained setters, and build
 * copies all six into a new model; toBuilder goes the other way, copying a model's six values into
 * a fresh builder. Unset numbers are -1 and unset paths null, because both constructors fall back
 * to the getDefault methods when passed null.
 */
package com.me.idps.core.queue.adtemp;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

public final class TempInjectModel implements ByteAble {

    @ByteSerial(id = 1)
    private final int resType;

    @ByteSerial(id = 2)
    private final String dataPath;

    /**
     * Nothing here checks that timeStampStart is at most timeStampEnd; both are stored as given.
     */
    @ByteSerial(id = 3)
    private final long timeStampEnd;

    @ByteSerial(id = 4)
    private final long timeStampStart;

    @ByteSerial(id = 5)
    private final int preProcessedCount;

    @ByteSerial(id = 6)
    private final String validatorAllocationPath;

    /**
     * Copies each of the six values from the builder; a null builder, from the no-argument
     * constructor, gives -1 for every number and null for both paths.
     */
    private TempInjectModel(Builder builder)
    {
        boolean isPrototype = builder == null;

        this.resType = !isPrototype ? builder.getResType() : getDefaultResType();
        this.dataPath = !isPrototype ? builder.getDataPath() : getDefaultDataPath();
        this.timeStampEnd = !isPrototype ? builder.getTimeStampEnd() : getDefaultTimeStampEnd();
        this.timeStampStart = !isPrototype ? builder.getTimeStampStart() : getDefaultTimeStampStart();
        this.preProcessedCount = !isPrototype ? builder.getPreProcessedCount() : getDefaultPreProcessedCount();
        this.validatorAllocationPath = !isPrototype ? builder.getValidatorAllocationPath() : getDefaultValidatorAllocationPath();
    }

    private TempInjectModel()
    {
        this(null);
    }

    /**
     * Each number in the returned builder starts at -1, not 0, so
     * newBuilder().setResType(3).build() has timeStampStart -1 and preProcessedCount -1.
     */
    public static Builder newBuilder()
    {
        return new Builder(null);
    }

    public Builder toBuilder()
    {
        return new Builder(this);
    }

    public int getResType()
    {
        return resType;
    }

    public String getDataPath()
    {
        return dataPath;
    }

    public long getTimeStampEnd()
    {
        return timeStampEnd;
    }

    public long getTimeStampStart()
    {
        return timeStampStart;
    }

    public int getPreProcessedCount()
    {
        return preProcessedCount;
    }

    public String getValidatorAllocationPath()
    {
        return validatorAllocationPath;
    }

    /**
     * With -1 as the default, a caller can tell an unset number from a real 0, as long as no
     * caller sets -1 on purpose.
     */
    private static int getDefaultResType()
    {
        return -1;
    }

    private static String getDefaultDataPath()
    {
        return null;
    }

    private static long getDefaultTimeStampEnd()
    {
        return -1;
    }

    private static long getDefaultTimeStampStart()
    {
        return -1;
    }

    private static int getDefaultPreProcessedCount()
    {
        return -1;
    }

    private static String getDefaultValidatorAllocationPath()
    {
        return null;
    }

    public static final class Builder
    {
        /**
         * These hold Java's zero values only until the private constructor assigns the -1 and null
         * defaults or a model's values.
         */
        private int resType;
        private String dataPath;
        private long timeStampEnd;
        private long timeStampStart;
        private int preProcessedCount;
        private String validatorAllocationPath;

        private int getResType()
        {
            return this.resType;
        }

        public Builder setResType(final int resType)
        {
            this.resType = resType;
            return this;
        }

        private String getDataPath()
        {
            return this.dataPath;
        }

        public Builder setDataPath(final String dataPath)
        {
            this.dataPath = dataPath;
            return this;
        }

        /**
         * Public, unlike the resType and dataPath getters, so outside code can read this builder's
         * timestamps, count and allocation path before build.
         */
        public long getTimeStampEnd()
        {
            return this.timeStampEnd;
        }

        public Builder setTimeStampEnd(final long timeStampEnd)
        {
            this.timeStampEnd = timeStampEnd;
            return this;
        }

        public long getTimeStampStart()
        {
            return this.timeStampStart;
        }

        public Builder setTimeStampStart(final long timeStampStart)
        {
            this.timeStampStart = timeStampStart;
            return this;
        }

        public int getPreProcessedCount()
        {
            return this.preProcessedCount;
        }

        public Builder setPreProcessedCount(final int preProcessedCount)
        {
            this.preProcessedCount = preProcessedCount;
            return this;
        }

        public String getValidatorAllocationPath()
        {
            return this.validatorAllocationPath;
        }

        public Builder setValidatorAllocationPath(final String validatorAllocationPath)
        {
            this.validatorAllocationPath = validatorAllocationPath;
            return this;
        }

        /**
         * Given a model, the builder takes all six of its values, so
         * toBuilder().setDataPath(p).build() changes only the data path; given null, it takes the
         * defaults.
         */
        private Builder(TempInjectModel tempInjectModel)
        {
            boolean isPrototype = tempInjectModel == null;

            this.resType = !isPrototype ? tempInjectModel.getResType() : getDefaultResType();
            this.dataPath = !isPrototype ? tempInjectModel.getDataPath() : getDefaultDataPath();
            this.timeStampEnd = !isPrototype ? tempInjectModel.getTimeStampEnd() : getDefaultTimeStampEnd();
            this.timeStampStart = !isPrototype ? tempInjectModel.getTimeStampStart() : getDefaultTimeStampStart();
            this.preProcessedCount = !isPrototype ? tempInjectModel.getPreProcessedCount() : getDefaultPreProcessedCount();
            this.validatorAllocationPath = !isPrototype ? tempInjectModel.getValidatorAllocationPath() : getDefaultValidatorAllocationPath();
        }

        public TempInjectModel build()
        {
            return new TempInjectModel(this);
        }

    }
}
