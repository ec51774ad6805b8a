/*
 * Holds a server name with the time it was added and the login that built it, so a later check can
 * decide whether the name may still be used. Instances come only from the builder: newBuilder
 * starts from empty defaults, the setters fill it, and build records the current login ID.
 * getServerName counts each read. isValid rejects the entry once reads pass the limit, the login
 * differs, or more than 30 minutes have passed since addedAt.
 */
package com.me.idps.core.oauth.model;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.idps.core.IDPSlogger;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class CustomRedirectModel {
    private final String serverName;
    private final Long addedAt;
    private int usedCount = 0;
    private Long loginId;

    private CustomRedirectModel() {
        this(null);
    }

    private CustomRedirectModel(Builder builder) {
        boolean isNull = builder == null;
        this.serverName = isNull ? null : builder.getServerName();
        // A null builder, as passed by the no-arg constructor, yields serverName null and addedAt
        // -1, which isValid treats as invalid.
        this.addedAt = isNull ? -1 : builder.getAddedAt();
    }

    public static Builder newBuilder() {
        return new CustomRedirectModel().toBuilder();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private String serverName;
        private Long addedAt;

        private Builder(CustomRedirectModel redirectModel) {
            this.serverName = redirectModel.serverName;
            this.addedAt = redirectModel.getAddedAt();
        }

        private String getServerName() {
            return this.serverName;
        }

        private Long getAddedAt() {
            return this.addedAt;
        }

        public Builder setServerName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Builder setAddedAt(Long addedAt) {
            this.addedAt = addedAt;
            return this;
        }

        public CustomRedirectModel build() throws Exception {
            CustomRedirectModel instance = new CustomRedirectModel(this);
            try {
                // The login ID is captured at build time so isValid can later compare it with
                // whoever is logged in then; a failure here is logged and rethrown, so no instance
                // is returned.
                instance.loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            } catch (Exception ex) {
                IDPSlogger.ERR.log(Level.WARNING, "Cannot Getting login id during CustomRedirectModel building", ex);
                throw ex;
            }
            return instance;
        }
    }

    public String getServerName() throws Exception {
        // Trace: the first call sees usedCount 0 and leaves it at 1, the second sees 1 and leaves
        // it at 2, and the third sees 2 > 1 and throws.
        if (this.isAlreadyUsed()) {
            throw new Exception("Cache Server name already used!.");
        }
        this.usedCount++;
        return this.serverName;
    }

    public Long getAddedAt() {
        return this.addedAt;
    }

    private boolean isAlreadyUsed() {
        return this.usedCount > 1;
    }

    public boolean isValid() {
        if ((this.addedAt == -1) || (this.serverName == null) || this.isAlreadyUsed()) {
            return false;
        }

        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginID == null) {
                return false;
            }
            // valid only for the same login and within 30 minutes of being added
            if (loginID.equals(this.loginId)) {
                // addedAt is in epoch milliseconds, and toMinutes truncates, so 30 min 59 s counts
                // as 30 and passes while 31 minutes fails.
                long timeDiff = System.currentTimeMillis() - this.addedAt;
                long timeDiffInMin = TimeUnit.MILLISECONDS.toMinutes(timeDiff);
                return timeDiffInMin <= 30;
            }
        } catch (Exception ex) {
            IDPSlogger.ERR.log(Level.WARNING, "Cannot Getting login id during CustomRedirectModel validate");
            return false;
        }
        return false;
    }
}
