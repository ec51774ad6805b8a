// Stand-in for the host's thread-pool identity: a pool is named by (module, name).
package com.me.dmj.core.asynch;

import java.util.Objects;

public final class ThreadPoolExecutorModel {

    private final String tpeName;
    private final String tpeModuleName;

    private ThreadPoolExecutorModel(Builder builder) {
        this.tpeName = builder.tpeName;
        this.tpeModuleName = builder.tpeModuleName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThreadPoolExecutorModel && Objects.equals(tpeName, ((ThreadPoolExecutorModel) o).tpeName)
                && Objects.equals(tpeModuleName, ((ThreadPoolExecutorModel) o).tpeModuleName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tpeModuleName, tpeName);
    }

    @Override
    public String toString() {
        return tpeModuleName + "-" + tpeName;
    }

    public static final class Builder {

        private String tpeName;
        private String tpeModuleName;

        private Builder() {
        }

        public Builder setTpeName(String tpeName) {
            this.tpeName = tpeName;
            return this;
        }

        public Builder setTpeModuleName(String tpeModuleName) {
            this.tpeModuleName = tpeModuleName;
            return this;
        }

        public ThreadPoolExecutorModel build() {
            return new ThreadPoolExecutorModel(this);
        }
    }
}
