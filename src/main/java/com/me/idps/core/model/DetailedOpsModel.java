/*
 * Base for detailed operation records: it holds their duration and a serialized flag. Subclass
 * builders extend Builder, and each subclass constructor passes its builder up to read the
 * duration.
 */
package com.me.idps.core.model;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

public abstract class DetailedOpsModel implements ByteAble {

    @ByteSerial(id = 1)
    private final long duration;
    
    private boolean isSerialized = false;

    protected DetailedOpsModel(Builder builder) {
        this.duration = (builder == null ? getDefaultDuration() : builder.getDuration());
    }
    
    /**
     * Sets the flag and returns true; after that, DbPhaseOpsModel.add rejects this entry.
     */
    public boolean handlePostInitialization() {
        isSerialized = true;
        return true;
    }

    protected static class Builder {

        private long duration;

        protected Builder(DetailedOpsModel detailedOpsModel) {
            this.duration = (detailedOpsModel == null ? getDefaultDuration() : detailedOpsModel.getDuration());
        }

        private long getDuration() {
            return this.duration;
        }

        /**
         * The unchecked cast returns the builder type the caller expects, so chaining continues
         * with subclass setters.
         */
        public <T extends Builder> T setDuration(long duration) {
            this.duration = duration;
            return (T) this;
        }

    }

    public long getDuration() {
        return this.duration;
    }

    public boolean isSerialized() {
        return this.isSerialized;
    }

    /**
     * The flag can be turned on but never back off; passing false is ignored.
     */
    public void setSerialized(boolean serialized) {
        if(!this.isSerialized && serialized){
            this.isSerialized = true;
        }
    }

    private static long getDefaultDuration() {
        return 0L;
    }

}
