/*
 * Records one database operation: how many rows it affected and which directory sync query
 * constant ran, on top of the duration kept by DetailedOpsModel. Instances come from Builder,
 * either fresh with zero rows and no constant, or seeded from an existing instance by toBuilder().
 * DbPhaseOpsModel reads the constant's query type to pick the row counter that receives the
 * affected rows.
 */
package com.me.idps.core.model;

import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;

import java.util.concurrent.TimeUnit;

public final class DetailedDbOpsModel extends DetailedOpsModel {

    @ByteSerial(id = 1)
    private final int affectedRows;

    @ByteSerial(id = 2)
    private final DirectorySyncQueryConstant directorySyncQueryConstant;

    private DetailedDbOpsModel(Builder builder) {
        super(builder);
        this.affectedRows = (builder == null ? getDefaultAffectedRows() : builder.getAffectedRows());
        this.directorySyncQueryConstant = (builder == null ? getDefaultDirectorySyncQueryConstant() : builder.getDirectorySyncQueryConstant());
    }

    /**
     * Gives 0 affected rows and a null query constant; DbPhaseOpsModel.add skips such an entry
     * because the constant is null.
     */
    private DetailedDbOpsModel() {
        this(null);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends DetailedOpsModel.Builder {

        private int affectedRows;

        private DirectorySyncQueryConstant directorySyncQueryConstant;

        /**
         * super copies the duration first, so a toBuilder() copy keeps the duration, the row count
         * and the constant.
         */
        private Builder(DetailedDbOpsModel detailedDbOpsModel) {
            super(detailedDbOpsModel);
            this.affectedRows = (detailedDbOpsModel == null ? getDefaultAffectedRows() : detailedDbOpsModel.getAffectedRows());
            this.directorySyncQueryConstant = (detailedDbOpsModel == null ? getDefaultDirectorySyncQueryConstant() : detailedDbOpsModel.getDirectorySyncQueryConstant());
        }

        private int getAffectedRows() {
            return this.affectedRows;
        }

        public Builder setAffectedRows(int affectedRows) {
            this.affectedRows = affectedRows;
            return this;
        }

        private DirectorySyncQueryConstant getDirectorySyncQueryConstant() {
            return this.directorySyncQueryConstant;
        }

        public Builder setDirectorySyncQueryConstant(DirectorySyncQueryConstant directorySyncQueryConstant) {
            this.directorySyncQueryConstant = directorySyncQueryConstant;
            return this;
        }

        /**
         * The builder also goes to the parent constructor, which reads the duration set through
         * setDuration.
         */
        public DetailedDbOpsModel build() {
            return new DetailedDbOpsModel(this);
        }

    }

    public int getAffectedRows() {
        return this.affectedRows;
    }

    public DirectorySyncQueryConstant getDirectorySyncQueryConstant() {
        return this.directorySyncQueryConstant;
    }

    public boolean serializeNulls() {
        return false;
    }

    /**
     * Example: 0 rows over 1000 ms gives false, 0 rows over 1001 ms gives true, and 3 rows over 0
     * ms gives true.
     */
    public boolean isJsonAble() {
        // If duration is at most 1 second and affected rows is 0 then it is not JSON-able.
        return (affectedRows > 0)||(getDuration() > TimeUnit.SECONDS.toMillis(1));
    }

    @Override
    public String toString() {
        return DmjUtil.getPrettyJSON(toJson());
    }

    private static int getDefaultAffectedRows() {
        return 0;
    }

    private static DirectorySyncQueryConstant getDefaultDirectorySyncQueryConstant() {
        return null;
    }

}
