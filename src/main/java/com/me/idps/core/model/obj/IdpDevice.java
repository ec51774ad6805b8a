/*
 * Device subtype of IdpObj with no fields of its own; its Builder hands everything to
 * IdpObj.Builder.
 */
package com.me.idps.core.model.obj;

public final class IdpDevice extends IdpObj
{
    private IdpDevice(IdpDevice.Builder builder)
    {
        super(builder);
    }

    public static IdpDevice.Builder newBuilder()
    {
        // The cast picks the private overload, since a bare null would match both constructors.
        return new IdpDevice.Builder((IdpDevice) null);
    }

    public static class Builder extends IdpObj.Builder
    {
        public Builder(IdpObj.Builder builder)
        {
            super(builder);
        }

        private Builder(IdpDevice idpDevice)
        {
            super(idpDevice);
        }

        @Override
        public IdpDevice build()
        {
            return new IdpDevice(this);
        }
    }
}
