// Stand-in for the host's API exception: carries a DmjApiError and the arguments for its message.
package com.me.dmj.core.error;

import com.adventnet.i18n.I18N;

public class DmjAPIException extends RuntimeException {

    private DmjApiError dmjApiError;
    private final Object[] args;

    public DmjAPIException(DmjApiError dmjApiError, Object... args) {
        this.dmjApiError = dmjApiError;
        this.args = args;
    }

    public DmjApiError getDmjApiError() {
        return dmjApiError;
    }

    public void setDmjApiError(DmjApiError dmjApiError) {
        this.dmjApiError = dmjApiError;
    }

    // The error's text formatted with the arguments.
    public String getLocalizedErrorString() {
        String key = dmjApiError.getErrorI18nKey();
        return key == null ? dmjApiError.getErrorCode() : I18N.getMsg(key, args);
    }

    @Override
    public String getMessage() {
        return dmjApiError.getErrorCode() + ": " + getLocalizedErrorString();
    }
}
