/*
 * Holds a list of resource type numbers in a final field tagged for byte serialization, made
 * through a nested Builder. newBuilder starts a builder with no list, addDisableResTypes grows
 * that list, and build copies it into a new model; toBuilder copies a model's list back into a
 * fresh builder, so the model and the builder each keep a list of their own.
 */
package com.me.idps.core.queue.addb;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

import java.util.ArrayList;
import java.util.List;

public final class DisableResTypeSyncModel implements ByteAble {

    /**
     * Stays null when the builder had no add calls, and also after the no-argument constructor;
     * otherwise it is a list made for this model alone.
     */
    @ByteSerial(id = 1)
    private final List<Integer> disableResTypes;

    private DisableResTypeSyncModel(Builder builder)
    {
        boolean isPrototype = builder == null;

        // A copy, so that types added to the builder after build do not reach this model.
        this.disableResTypes = !isPrototype && builder.getDisableResTypes() != null ? new ArrayList<>(builder.getDisableResTypes()) : getDefaultDisableResTypes();
    }

    private DisableResTypeSyncModel()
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

    /**
     * Returns the stored list itself, so callers must check for null when nothing was added.
     */
    public List<Integer> getDisableResTypes()
    {
        return disableResTypes;
    }

    private static List<Integer> getDefaultDisableResTypes()
    {
        return null;
    }

    public static final class Builder
    {
        private List<Integer> disableResTypes;

        private List<Integer> getDisableResTypes()
        {
            return this.disableResTypes;
        }

        public Builder addDisableResTypes(final int disableResType)
        {
            // The list is created on the first call even when the value is 1000, so
            // newBuilder().addDisableResTypes(1000).build() gives an empty list rather than null.
            if(this.disableResTypes == null) {
                this.disableResTypes = new ArrayList<>();
            }
            // resource type 1000 is never added to the list
            if(disableResType != 1000)
                this.disableResTypes.add(disableResType);
            return this;
        }

        private Builder(DisableResTypeSyncModel disableResTypeSyncModel)
        {
            boolean isPrototype = disableResTypeSyncModel == null;

            // The model's list is copied, so adding through this builder leaves that model's list
            // as it is.
            this.disableResTypes = !isPrototype && disableResTypeSyncModel.getDisableResTypes() != null ? new ArrayList<>(disableResTypeSyncModel.getDisableResTypes()) : getDefaultDisableResTypes();
        }

        public DisableResTypeSyncModel build()
        {
            return new DisableResTypeSyncModel(this);
        }

    }
}
