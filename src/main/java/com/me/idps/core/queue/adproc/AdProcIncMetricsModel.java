/*
 * Carries a string key, an int value and a long customer id as a byte-serializable object with
 * final fields, tagged with ids 1 to 3. The nested Builder's setters chain by returning the
 * builder, build copies the three values into a new model, and toBuilder seeds a builder from an
 * existing model so one field can change while the others are kept. Passing null to either private
 * constructor selects the getDefault values instead.
 */
package com.me.idps.core.queue.adproc;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

public final class AdProcIncMetricsModel implements ByteAble {

    @ByteSerial(id = 1)
    private final String key;

    @ByteSerial(id = 2)
    private final int value;

    @ByteSerial(id = 3)
    private final long customerId;

    /**
     * A null builder comes only from the private no-argument constructor, and then the key becomes
     * null and both numbers 0.
     */
    private AdProcIncMetricsModel(Builder builder)
    {
        boolean isPrototype = builder == null;

        this.key = !isPrototype ? builder.getKey() : getDefaultKey();
        this.value = !isPrototype ? builder.getValue() : getDefaultValue();
        this.customerId = !isPrototype ? builder.getCustomerId() : getDefaultCustomerId();
    }

    private AdProcIncMetricsModel()
    {
        this(null);
    }

    public static Builder newBuilder()
    {
        return new Builder(null);
    }

    /**
     * Example: model.toBuilder().setValue(5).build() returns a new model with the same key and
     * customer id and value 5, while model itself keeps its old value.
     */
    public Builder toBuilder()
    {
        return new Builder(this);
    }

    public String getKey()
    {
        return key;
    }

    public int getValue()
    {
        return value;
    }

    public long getCustomerId()
    {
        return customerId;
    }

    private static String getDefaultKey()
    {
        return null;
    }

    /**
     * These defaults equal Java's own zero values, so a builder from newBuilder and a model from
     * the no-argument constructor hold the same numbers.
     */
    private static int getDefaultValue()
    {
        return 0;
    }

    private static long getDefaultCustomerId()
    {
        return 0;
    }

    public static final class Builder
    {
        private String key;
        private int value;
        private long customerId;

        private String getKey()
        {
            return this.key;
        }

        public Builder setKey(final String key)
        {
            this.key = key;
            return this;
        }

        private int getValue()
        {
            return this.value;
        }

        public Builder setValue(final int value)
        {
            this.value = value;
            return this;
        }

        private long getCustomerId()
        {
            return this.customerId;
        }

        public Builder setCustomerId(final long customerId)
        {
            this.customerId = customerId;
            return this;
        }

        private Builder(AdProcIncMetricsModel adProcIncMetricsModel)
        {
            boolean isPrototype = adProcIncMetricsModel == null;

            this.key = !isPrototype ? adProcIncMetricsModel.getKey() : getDefaultKey();
            this.value = !isPrototype ? adProcIncMetricsModel.getValue() : getDefaultValue();
            this.customerId = !isPrototype ? adProcIncMetricsModel.getCustomerId() : getDefaultCustomerId();
        }

        public AdProcIncMetricsModel build()
        {
            return new AdProcIncMetricsModel(this);
        }

    }
}
