/*
 * Holds an ordered list of sync object models, plus each model's resource type and a text form
 * worked out once at construction. Models are gathered only through the nested builder. The
 * builder starts empty or from a copy of an existing list, takes appended models, and can swap
 * every entry for a copy with no delta token. It then hands its list to the private constructor.
 */
package com.me.idps.core.sync.delta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SyncObjectListModel {
    /**
     * One resource type per model, in list order, with duplicates kept; models with types 3, 3 and
     * 7 give [3, 3, 7].
     */
    private List<Integer> syncObjectTypes;
    private List<SyncObjectModel> syncObjectModels = null;

    private String toString;

    private SyncObjectListModel() {
    }

    private SyncObjectListModel(List<SyncObjectModel> syncObjectModels) {

        if (syncObjectModels != null) {
            syncObjectTypes = new ArrayList<>();
            this.syncObjectModels = syncObjectModels;
            for (int index = 0; index < syncObjectModels.size(); index++) {
                SyncObjectModel syncObjectModel = syncObjectModels.get(index);
                syncObjectTypes.add(syncObjectModel.getResourceType());
            }

            // This is computed once here, so toString reflects only the models present at
            // construction. Two models print as "[a, b]", using each model's own toString.
            toString = Arrays.toString(syncObjectModels.toArray(new SyncObjectModel[0]));
        }
    }

    @Override
    public String toString() {
        return toString;
    }

    public List<Integer> getSyncObjectTypes() {
        return syncObjectTypes;
    }

    public List<SyncObjectModel> getSyncObjectModels() {
        return syncObjectModels;
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public Builder toBuilder() {
        return new Builder(syncObjectModels);
    }

    public static final class Builder {

        private List<SyncObjectModel> syncObjectModels;

        private Builder(List<SyncObjectModel> syncObjectModels) {
            // Never holds null, so build() always yields non-null lists. A model's list is copied,
            // so adding through this builder leaves that model as it is.
            if (syncObjectModels != null){
                this.syncObjectModels = new ArrayList<>(syncObjectModels);
            }
            else{
                this.syncObjectModels = new ArrayList<>();
            }
        }

        public Builder addSyncObjectModels(SyncObjectModel syncObjectModel){
            syncObjectModels.add(syncObjectModel);
            return this;
        }

        public SyncObjectListModel build() {
            return new SyncObjectListModel(syncObjectModels);
        }

        public Builder clearDeltaTokens() {
            // Each model is rebuilt rather than changed. It keeps its resource type and modified
            // user ID and loses only its token.
            List<SyncObjectModel> newSyncObjectModels = new ArrayList<>();
            for(SyncObjectModel syncObjectModel:syncObjectModels){
                newSyncObjectModels.add(
                        syncObjectModel.toBuilder().setDeltaToken(null).build()
                );
            }
            // The copied list replaces the old one, so models added earlier through this builder
            // are included and later additions go into the new list.
            syncObjectModels = newSyncObjectModels;
            return this;
        }
    }


}
