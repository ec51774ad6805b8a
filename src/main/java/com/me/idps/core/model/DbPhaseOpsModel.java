/*
 * Holds per-phase totals of deleted, updated and inserted rows, plus a list of DetailedDbOpsModel
 * entries. Totals are accumulated through Builder.add, which adds each entry's affected rows to
 * one counter chosen by its query type. Builder.add lists the entry itself only when
 * DmjUtil.isCsez() holds and isSelf is false. build() empties the detail list unless isCsez()
 * holds, then hands the builder's counts and list to the private constructor. Afterwards, setFrom
 * and add merge another phase's figures into an existing instance, and add filters out entries it
 * cannot use.
 */
package com.me.idps.core.model;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;
import com.me.idps.core.sync.query.QueryType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class DbPhaseOpsModel implements ByteAble {

    @ByteSerial(id = 1)
    private int deletedRows;

    @ByteSerial(id = 2)
    private int updatedRows;

    @ByteSerial(id = 3)
    private int insertedRows;

    /**
     * Null only on an instance from the private no-arg constructor; builder-made instances always
     * get a list, possibly emptied by build().
     */
    @ByteSerial(id = 4)
    private final List<DetailedDbOpsModel> detailedDbOps;

    /**
     * A null builder gives zero counts and a null detail list. Only the private no-arg constructor
     * passes null; on such an instance add() does nothing and getDetailedDbOpsItr() returns null.
     */
    private DbPhaseOpsModel(Builder builder) {
        this.deletedRows = (builder == null ? getDefaultDeletedRow() : builder.getDeletedRows());
        this.updatedRows = (builder == null ? getDefaultUpdatedRow() : builder.getUpdatedRows());
        this.insertedRows = (builder == null ? getDefaultInsertedRow() : builder.getInsertedRows());
        this.detailedDbOps = (builder == null ? getDefaultDetailedOps() : builder.getDetailedDbOps());
    }

    private DbPhaseOpsModel() {
        this(null);
    }

    /**
     * Starts from zero counts and a fresh empty ArrayList, because the builder replaces the null
     * default list.
     */
    public static Builder newBuilder() {
        return new Builder(null);
    }

    /**
     * The builder takes this instance's counts and this very list object, not a copy, so entries
     * appended through the builder, or cleared by build() when isCsez() is false, also change this
     * instance's list.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Appends the entry without touching any row counter. The entry is skipped when it or the list
     * is null, when it has no query constant, or when it is marked serialized through
     * handlePostInitialization or setSerialized(true).
     */
    public void add(DetailedDbOpsModel detailedDbOpsModel) {
        if(detailedDbOpsModel != null && detailedDbOps != null) {
            DirectorySyncQueryConstant queryConstant = detailedDbOpsModel.getDirectorySyncQueryConstant();
            if(queryConstant != null && !detailedDbOpsModel.isSerialized()) {
                detailedDbOps.add(detailedDbOpsModel);
            }
        }
    }


    /**
     * Overwrites the three counters with the source's values rather than summing them: 4 inserted
     * here and 2 in the source leaves 2. It then appends the source's entries through add, so the
     * same filters apply; a null source changes nothing.
     */
    public void setFrom(DbPhaseOpsModel dbPhaseOpsModel) {
        if(dbPhaseOpsModel != null) {
            this.setDeletedRows(dbPhaseOpsModel.getDeletedRows());
            this.setUpdatedRows(dbPhaseOpsModel.getUpdatedRows());
            this.setInsertedRows(dbPhaseOpsModel.getInsertedRows());
            List<DetailedDbOpsModel> detailedDbOps = dbPhaseOpsModel.getDetailedDbOps();
            for (DetailedDbOpsModel detailedDbOpsModel : detailedDbOps) {
                this.add(detailedDbOpsModel);
            }
        }
    }

    /**
     * Mutable staging area for counts and entries; its private constructor means it comes only
     * from newBuilder() or toBuilder().
     */
    public static final class Builder {

        private int deletedRows;

        private int updatedRows;

        private int insertedRows;

        private List<DetailedDbOpsModel> detailedDbOps = null;

        private Builder(DbPhaseOpsModel dbPhaseOpsModel) {

            this.deletedRows = (dbPhaseOpsModel == null ? getDefaultDeletedRow() : dbPhaseOpsModel.getDeletedRows());
            this.updatedRows = (dbPhaseOpsModel == null ? getDefaultUpdatedRow() : dbPhaseOpsModel.getUpdatedRows());
            this.insertedRows = (dbPhaseOpsModel == null ? getDefaultInsertedRow() : dbPhaseOpsModel.getInsertedRows());
            this.detailedDbOps = (dbPhaseOpsModel == null ? getDefaultDetailedOps() : dbPhaseOpsModel.getDetailedDbOps());
            // A null list means either a fresh builder or a source made by the no-arg constructor;
            // both get a new list so add can append without a null check.
            if(this.detailedDbOps == null) {
                this.detailedDbOps = new ArrayList<DetailedDbOpsModel>();
            }
        }

        private int getDeletedRows() {
            return this.deletedRows;
        }

        public Builder setDeletedRows(int deletedRows) {
            this.deletedRows = deletedRows;
            return this;
        }

        private int getUpdatedRows() {
            return this.updatedRows;
        }

        public Builder setUpdatedRows(int updatedRows) {
            this.updatedRows = updatedRows;
            return this;
        }

        private int getInsertedRows() {
            return this.insertedRows;
        }

        public Builder setInsertedRows(int insertedRows) {
            this.insertedRows = insertedRows;
            return this;
        }

        private List<DetailedDbOpsModel> getDetailedDbOps() {
            return this.detailedDbOps;
        }

        /**
         * Query types other than INSERT, UPDATE and DELETE change no counter. The entry must carry
         * a query constant, since it is dereferenced without a check. Example: starting from zero,
         * INSERT with 5 rows, DELETE with 2, then INSERT with 3 leaves inserted 8, deleted 2 and
         * updated 0.
         */
        public Builder add(DetailedDbOpsModel detailedOpsModel, boolean isSelf) {
            QueryType queryType = detailedOpsModel.getDirectorySyncQueryConstant().getQueryType();
            switch (queryType) {
                case INSERT:
                    this.insertedRows += detailedOpsModel.getAffectedRows();
                    break;
                case UPDATE:
                    this.updatedRows += detailedOpsModel.getAffectedRows();
                    break;
                case DELETE:
                    this.deletedRows += detailedOpsModel.getAffectedRows();
                    break;
            }
    
            // With isSelf true, only the counts are taken and the entry is not listed.
            if(DmjUtil.isCsez() && !isSelf){
                this.detailedDbOps.add(detailedOpsModel);
            }
            return this;
        }

        public DbPhaseOpsModel build() {
            // When isCsez() is false, Builder.add has appended nothing, so this clear only removes
            // entries that came in through toBuilder().
            if(!DmjUtil.isCsez() && this.detailedDbOps != null) {
                // Detailed operations are only kept when isCsez() holds
                this.detailedDbOps.clear();
            }
            return new DbPhaseOpsModel(this);
        }

    }

    public int getDeletedRows() {
        return this.deletedRows;
    }

    private void setDeletedRows(int deletedRows) {
        this.deletedRows = deletedRows;
    }

    public int getUpdatedRows() {
        return this.updatedRows;
    }

    private void setUpdatedRows(int updatedRows) {
        this.updatedRows = updatedRows;
    }

    public int getInsertedRows() {
        return this.insertedRows;
    }

    private void setInsertedRows(int insertedRows) {
        this.insertedRows = insertedRows;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the three counters take part, so two phases with equal counts but different detail
        // lists are equal.
        if(obj!=null && obj instanceof DbPhaseOpsModel) {
            DbPhaseOpsModel dbPhaseOpsModel = DbPhaseOpsModel.class.cast(obj);
            return Objects.equals(deletedRows, dbPhaseOpsModel.deletedRows) &&
                    Objects.equals(updatedRows, dbPhaseOpsModel.updatedRows) &&
                    Objects.equals(insertedRows, dbPhaseOpsModel.insertedRows);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three counters as equals, so equal instances hash alike.
        return DmjUtil.getHashCode(false, deletedRows, updatedRows, insertedRows);
    }

    @Override
    public String toString() {
        return DmjUtil.getPrettyJSON(toJson());
    }
    
    private List<DetailedDbOpsModel> getDetailedDbOps(){
        return this.detailedDbOps;
    }

    /**
     * Returns a live iterator, so removing through it changes this instance. It returns null, not
     * an empty iterator, when the list is null.
     */
    public Iterator<DetailedDbOpsModel> getDetailedDbOpsItr() {
        if(detailedDbOps!=null){
            return detailedDbOps.iterator();
        }
        return null;
    }

    public boolean serializeNulls() {
        return false;
    }

    private static int getDefaultDeletedRow() {
        return 0;
    }

    private static int getDefaultUpdatedRow() {
        return 0;
    }

    private static int getDefaultInsertedRow() {
        return 0;
    }

    /**
     * Used by both constructors; the builder replaces this null with a new list, but the no-arg
     * constructor keeps it.
     */
    private static List<DetailedDbOpsModel> getDefaultDetailedOps() {
        return null;
    }

}
