// Stand-in for the host's factory key: a named slot that implementation classes are registered under.
package com.me.dmj.core.factory;

public final class DmFactoryKey<T> {

    private final String keyName;
    private final boolean overRideAllowed;
    private final boolean multiValue;

    private DmFactoryKey(Builder<T> builder) {
        keyName = builder.keyName;
        overRideAllowed = builder.overRideAllowed;
        multiValue = builder.multiValue;
    }

    // The class only types the key; keys are told apart by name.
    public static <T> Builder<T> newBuilder(Class<T> clazz) {
        return new Builder<>();
    }

    public String getKeyName() {
        return keyName;
    }

    public boolean isOverRideAllowed() {
        return overRideAllowed;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public static final class Builder<T> {
        private String keyName;
        private boolean overRideAllowed;
        private boolean multiValue;

        private Builder() {
        }

        public Builder<T> setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        public Builder<T> setOverRideAllowed(boolean overRideAllowed) {
            this.overRideAllowed = overRideAllowed;
            return this;
        }

        public Builder<T> setMultiValue(boolean multiValue) {
            this.multiValue = multiValue;
            return this;
        }

        public DmFactoryKey<T> build() {
            return new DmFactoryKey<>(this);
        }
    }
}
