/*
 * Describes one sync object by its resource type, delta token and modifying user ID, and is
 * created only through the nested builder. newBuilder starts from the defaults of -1, null and -1.
 * toBuilder copies all three values from an existing model, so a chain of setters changes only
 * what it names before build produces a new model.
 */
package com.me.idps.core.sync.delta;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

public final class SyncObjectModel implements ByteAble {

    @ByteSerial(id=1) private int resourceType;
    @ByteSerial(id=2) private String deltaToken;
    @ByteSerial(id=3) private Long modifiedUserID ;

    /**
     * This leaves the fields at Java defaults: 0 for the type, null for the token and null for the
     * user ID. These differ from the -1 defaults used by the builder path.
     */
    private SyncObjectModel(){

    }

    private SyncObjectModel(Builder builder) {
        boolean isNull = builder == null;
        // The null branch falls back to the same defaults as a fresh builder, but build always
        // passes the builder itself.
        deltaToken = !isNull ? builder.getDeltaToken() : getDefaultDeltaToken();
        resourceType = !isNull ? builder.getResourceType() : getDefaultResourceType();
        modifiedUserID = !isNull ? builder.getModifiedUserID() : getDefaultModifiedUserID();
    }

    public String getDeltaToken() {
        return deltaToken;
    }


    public int getResourceType() {
        return resourceType;
    }


    public Long getModifiedUserID() {
        return modifiedUserID;
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    /**
     * For example, a model with type 5, token t and user 9, after setDeltaToken(null).build(),
     * gives a new model with type 5, no token and user 9. The original model keeps token t.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String deltaToken;
        private int resourceType;
        private Long modifiedUserID;

        private Builder(SyncObjectModel syncObjectModel) {
            boolean isNull = syncObjectModel == null;
            deltaToken = !isNull ? syncObjectModel.getDeltaToken() : getDefaultDeltaToken();
            resourceType = !isNull ? syncObjectModel.getResourceType() : getDefaultResourceType();
            modifiedUserID = !isNull ? syncObjectModel.getModifiedUserID() : getDefaultModifiedUserID();
        }

        private String getDeltaToken() {
            return deltaToken;
        }

        public Builder setDeltaToken(String deltaToken) {
            this.deltaToken = deltaToken;
            return this;
        }

        private int getResourceType() {
            return resourceType;
        }

        public Builder setResourceType(int resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        private Long getModifiedUserID() {
            return modifiedUserID;
        }

        public Builder setModifiedUserID(Long modifiedUserID) {
            this.modifiedUserID = modifiedUserID;
            return this;
        }

        public SyncObjectModel build() {
            return new SyncObjectModel(this);
        }

    }

    private static String getDefaultDeltaToken(){
        return null;
    }
    private static int getDefaultResourceType(){
        return -1;
    }
    private static Long getDefaultModifiedUserID() {
        return -1L;
    }
}
