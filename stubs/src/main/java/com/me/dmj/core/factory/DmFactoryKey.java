// Stand-in for the host's factory key: a named slot that implementation classes are registered under.
package com.me.dmj.core.factory;

public final class DmFactoryKey<T> {

    private final Class<T> type;
    private final String keyName;
    private final boolean overRideAllowed;
    private final boolean multiValue;

    private DmFactoryKey(Builder<T> builder) {
        type = builder.type;
        keyName = builder.keyName;
        overRideAllowed = builder.overRideAllowed;
        multiValue = builder.multiValue;
    }

    public static <T> Builder<T> newBuilder(Class<T> clazz) {
        return new Builder<>(clazz);
    }

    public Class<T> getType() {
        return type;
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

    // Keys sharing a type are told apart by name.
    @Override
    public boolean equals(Object o) {
        return o instanceof DmFactoryKey && keyName.equals(((DmFactoryKey<?>) o).keyName);
    }

    @Override
    public int hashCode() {
        return keyName.hashCode();
    }

    @Override
    public String toString() {
        return keyName;
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private String keyName;
        private boolean overRideAllowed;
        private boolean multiValue;

        private Builder(Class<T> type) {
            this.type = type;
            this.keyName = type.getName();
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
