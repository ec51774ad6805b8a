// Stand-in for the host's API error: an immutable status, code, message key and resolution.
package com.me.dmj.core.error;

import com.adventnet.i18n.I18N;

public final class DmjApiError {

    private final int httpStatus;
    private final String errorCode;
    private final String errorI18nKey;
    private final String errorResolution;

    private DmjApiError(Builder builder) {
        httpStatus = builder.httpStatus;
        errorCode = builder.errorCode;
        errorI18nKey = builder.errorI18nKey;
        errorResolution = builder.errorResolution;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return newBuilder().setHttpStatus(httpStatus).setErrorCode(errorCode)
                .setErrorI18nKey(errorI18nKey).setErrorResolution(errorResolution);
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorI18nKey() {
        return errorI18nKey;
    }

    public String getErrorString() {
        return errorI18nKey == null ? errorCode : I18N.getMsg(errorI18nKey);
    }

    // The stand-in ships one locale, so the localized text is the default text.
    public String getLocalizedErrorString() {
        return getErrorString();
    }

    public String getErrorResolution() {
        return errorResolution;
    }

    public static final class Builder {
        private int httpStatus;
        private String errorCode;
        private String errorI18nKey;
        private String errorResolution;

        private Builder() {
        }

        public Builder setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
            return this;
        }

        public Builder setErrorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setErrorI18nKey(String errorI18nKey) {
            this.errorI18nKey = errorI18nKey;
            return this;
        }

        public Builder setErrorResolution(String errorResolution) {
            this.errorResolution = errorResolution;
            return this;
        }

        public DmjApiError build() {
            return new DmjApiError(this);
        }
    }
}
