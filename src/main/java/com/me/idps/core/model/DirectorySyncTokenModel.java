/*
 * Tracks one directory sync run as a serializable record. It holds the counts and ids of its
 * DirectorySyncDetails row, timestamps marking each phase of the run, and per-phase logs of
 * database, file and event operations. Models are made through Builder: build feeds the per-file
 * entries into the file summary, and the constructor then derives durations and readable strings
 * from the timestamps. The increment, writeFile and readAndDeleteFile methods append entries to
 * this model's own sub-models, then call updateDirectorySyncDetails, which either passes the model
 * to DirectorySequenceAsynchImpl or merges it with itself in memory. mergeOrIncrementCounts folds
 * entries not yet flagged serialized into a new model, and reloadFromDb rebuilds a model from the
 * database row.
 */
package com.me.idps.core.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.sync.asynch.DirectorySequenceAsynchImpl;
import com.me.idps.core.sync.events.DetailedEventOpsModel;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;
import com.me.idps.core.util.DMDomainSyncDetailsDataHandler;
import com.me.idps.core.util.DirectoryUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each field with a ByteSerial id is part of the serialized form; the ids run from 1 to 23, and
 * getDiff numbers its lines in the same order. statusId is the only serialized field that can
 * change after construction; the others are final, though the objects and lists they point to are
 * appended to in place.
 */
public final class DirectorySyncTokenModel implements ByteAble {



    /**
     * Not final: setStatusId changes it in place. updateDirectorySyncDetails reads it to choose
     * between passing the model on (when it is null or above 911) and merging it only in memory.
     */
    @ByteSerial(id = 1)
    private Integer statusId;

    @ByteSerial(id = 2)
    private final Integer syncType;

    @ByteSerial(id = 3)
    private final Integer lastCount;

    @ByteSerial(id = 4)
    private final Integer firstCount;

    @ByteSerial(id = 5)
    private final Integer postedCount;

    @ByteSerial(id = 6)
    private final Long syncTokenId;

    @ByteSerial(id = 7)
    private final Long collationId;

    @ByteSerial(id = 8)
    private final DomainModel domainModel;

    /**
     * The four DbPhaseOpsModel fields each collect database operation entries for one phase.
     * getPhaseOpsModel maps block names onto them, and the Builder replaces a null one with an
     * empty model.
     */
    @ByteSerial(id = 9)
    private final DbPhaseOpsModel tempOpsModel;

    @ByteSerial(id = 10)
    private final DbPhaseOpsModel coreOpsModel;

    @ByteSerial(id = 11)
    private final DbPhaseOpsModel prodOpsModel;

    @ByteSerial(id = 12)
    private final Integer receivedCount;

    @ByteSerial(id = 13)
    private final Long acknowledgedAt;

    @ByteSerial(id = 14)
    private final Long syncRequestedAt;

    @ByteSerial(id = 15)
    private final DbPhaseOpsModel eventOpsDetails;

    /**
     * Unlike the phase models and the file summary, the Builder does not replace this list when it
     * is null, so it can stay null in a built model.
     */
    @ByteSerial(id = 16)
    private final List<DetailedEventOpsModel> detailedEventOps;

    @ByteSerial(id = 17)
    private final Integer preProcessedCount;

    @ByteSerial(id = 18)
    private final Long productOpsEndedAt;

    /**
     * Builder.build fills this from the per-file entry list. It is the only form of file I/O data
     * among the serialized fields.
     */
    @ByteSerial(id = 19)
    private final SummarizedIdpFileIoModel summarizedIdpFileIoModel;

    @ByteSerial(id = 20)
    private final Long dataReceivingCompletedAt;

    @ByteSerial(id = 21)
    private final Long tempInsertionCompletedAt;

    @ByteSerial(id = 22)
    private final Long coreSyncEngineOpsEndedAt;

    @ByteSerial(id = 23)
    private final Long coreSyncEngineOpsStartedAt;



    //not-serialized
    private String syncTypeStr;
    /**
     * The fields from here on are filled only by handlePostInitialization. Durations are in
     * milliseconds and are set to 0 when a timestamp is missing or negative, or when the later one
     * is not strictly after the earlier one. Each Str field holds the formatted form of its value.
     */
    private Long totalDuration;
    private String totalDurationStr;
    private String acknowledgedAtStr;
    private String syncRequestedAtStr;
    private Long syncReqAckDuration;
    private String productOpsEndedAtStr;
    private Long productOpsEndDuration;
    private Long tempInsertionDuration;
    private String syncReqAckDurationStr;
    private Long dataReceivingDuration;

    /**
     * Holds the per-file write, read and delete entries. It carries no ByteSerial id, so toJson
     * adds it separately. writeFile and readAndDeleteFile append to it directly, and a Builder
     * made by toBuilder holds this same list object.
     */
    private final List<DetailedIdpFileIoModel> detailedIdpFileIoModels;

    private String productOpsEndDurationStr;
    private String tempInsertionDurationStr;
    private String dataReceivingDurationStr;

    private String coreSyncEngineOpsEndedAtStr;
    private String tempInsertionCompletedAtStr;
    private String dataReceivingCompletedAtStr;

    private Long coreSyncEngineOpsEndDuration;
    private String coreSyncEngineOpsStartedAtStr;
    private Long coreSyncEngineOpsStartDuration;

    private String coreSyncEngineOpsEndDurationStr;
    private String coreSyncEngineOpsStartDurationStr;

    /**
     * Selectors used by getDetailedOpsModelIterator, updateDbOpsModel and handleUpdate.
     * FILE_OPS_MODEL picks the per-file list, and each of the other four picks the matching
     * DbPhaseOpsModel.
     */
    private static final byte FILE_OPS_MODEL = 0;
    private static final byte TEMP_OPS_MODEL = 1;
    private static final byte CORE_OPS_MODEL = 2;
    private static final byte PROD_OPS_MODEL = 3;
    private static final byte EVENT_OPS_MODEL = 4;

    /**
     * With a null builder every field takes its default, and each default is null, so the phase
     * models, summary and file list stay null. Builder.build passes a builder whose constructor
     * has already filled those with empty objects. The derived fields are computed last because
     * they read the timestamps assigned above.
     */
    private DirectorySyncTokenModel(Builder builder) {
        boolean isNull = (builder == null);
        this.statusId = !isNull ? builder.getStatusId() : getDefaultStatusId();
        this.syncType = !isNull ? builder.getSyncType() : getDefaultSyncType();
        this.lastCount = !isNull ? builder.getLastCount() : getDefaultLastCount();
        this.firstCount = !isNull ? builder.getFirstCount() : getDefaultFirstCount();
        this.postedCount = !isNull ? builder.getPostedCount() : getDefaultPostedCount();
        this.syncTokenId = !isNull ? builder.getSyncTokenId() : getDefaultSyncTokenId();
        this.collationId = !isNull ? builder.getCollationId() : getDefaultCollationId();
        this.domainModel = !isNull ? builder.getDomainModel() : getDefaultDomainModel();
        this.tempOpsModel = !isNull ? builder.getTempOpsModel() : getDefaultTempOpsModel();
        this.coreOpsModel = !isNull ? builder.getCoreOpsModel() : getDefaultCoreOpsModel();
        this.prodOpsModel = !isNull ? builder.getProdOpsModel() : getDefaultProdOpsModel();

        this.receivedCount = !isNull ? builder.getReceivedCount() : getDefaultReceivedCount();
        this.acknowledgedAt = !isNull ? builder.getAcknowledgedAt() : getDefaultAcknowledgedAt();
        this.syncRequestedAt = !isNull ? builder.getSyncRequestedAt() : getDefaultSyncRequestedAt();
        this.eventOpsDetails = !isNull ? builder.getEventOpsDetails() : getDefaultEventOpsDetails();
        this.detailedEventOps = !isNull ? builder.getDetailedEventOps() : getDefaultDetailedEventOps();
        this.preProcessedCount = !isNull ? builder.getPreProcessedCount() : getDefaultPreProcessedCount();

        this.productOpsEndedAt = !isNull ? builder.getProductOpsEndedAt() : getDefaultProductOpsEndedAt();
        this.summarizedIdpFileIoModel = !isNull ? builder.getSummarizedIdpFileIoModel() : getDefaultSummarizedIdpFileIoModel();
        this.detailedIdpFileIoModels = !isNull ? builder.getDetailedIdpFileIoModels() : getDefaultDetailedIdpFileIoModels();

        this.dataReceivingCompletedAt = !isNull ? builder.getDataReceivingCompletedAt() : getDefaultDataReceivingCompletedAt();
        this.tempInsertionCompletedAt = !isNull ? builder.getTempInsertionCompletedAt() : getDefaultTempInsertionCompletedAt();
        this.coreSyncEngineOpsEndedAt = !isNull ? builder.getCoreSyncEngineOpsEndedAt() : getDefaultCoreSyncEngineOpsEndedAt();
        this.coreSyncEngineOpsStartedAt = !isNull ? builder.getCoreSyncEngineOpsStartedAt() : getDefaultCoreSyncEngineOpsStartedAt();

        //perform complex initialization here
        handlePostInitialization();
    }

    /**
     * Leaves every serialized field null. handlePostInitialization then sets each duration to 0,
     * each duration string to the formatted 0, and each date string to null.
     */
    private DirectorySyncTokenModel() {
        this(null);
    }

    /**
     * Accepts zero, so a duration stored as 0 still counts as valid and gets a formatted string.
     */
    private boolean validForTimestamp(Long timestamp) {
        return timestamp != null && timestamp >= 0L;
    }

    /**
     * Requires timeA to be strictly after timeB, so equal timestamps give no duration. Example:
     * timeA 5000 and timeB 5000 give false, and the caller stores 0.
     */
    private boolean validForTimeDuration(Long timeA, Long timeB) {
        return validForTimestamp(timeA) && validForTimestamp(timeB) && timeA > timeB;
    }

    /**
     * A duration is left at 0, not null, when its timestamps are missing or out of order. Because
     * 0 passes validForTimestamp, the matching string is the formatted 0, while date strings stay
     * null for missing timestamps. Example: syncRequestedAt 1000 and productOpsEndedAt 61000 give
     * a totalDuration of 60000; with productOpsEndedAt null it is 0. Always returns true.
     */
    public boolean handlePostInitialization() {
        //derives the durations and readable strings from the serialized timestamps
        this.syncTypeStr = syncType != null ? DirectoryUtil.getSyncTypeValueInString(syncType) : null;
        // The total runs from the sync request to the end of product operations. The six phase
        // durations below split this span in a chain: acknowledgement wait, data receiving, temp
        // insertion, wait for the core engine, core engine run, and product ops after the core
        // engine ends.
        this.totalDuration = validForTimeDuration(productOpsEndedAt, syncRequestedAt) ? (productOpsEndedAt - syncRequestedAt) : 0L;
        this.totalDurationStr = validForTimestamp(totalDuration) ? DmjUtil.formatDurationMS(totalDuration) : null;
        this.acknowledgedAtStr = validForTimestamp(acknowledgedAt) ? DmjUtil.longDateToString(acknowledgedAt) : null;
        this.syncRequestedAtStr = validForTimestamp(syncRequestedAt) ? DmjUtil.longDateToString(syncRequestedAt) : null;
        this.syncReqAckDuration = validForTimeDuration(acknowledgedAt, syncRequestedAt) ? (acknowledgedAt - syncRequestedAt) : 0L;
        this.productOpsEndedAtStr = validForTimestamp(productOpsEndedAt) ? DmjUtil.longDateToString(productOpsEndedAt) : null;
        this.productOpsEndDuration = validForTimeDuration(productOpsEndedAt, coreSyncEngineOpsEndedAt) ? (productOpsEndedAt - coreSyncEngineOpsEndedAt) : 0L;
        this.tempInsertionDuration = validForTimeDuration(tempInsertionCompletedAt, dataReceivingCompletedAt) ? (tempInsertionCompletedAt - dataReceivingCompletedAt) : 0L;
        this.syncReqAckDurationStr = validForTimestamp(syncReqAckDuration) ? DmjUtil.formatDurationMS(syncReqAckDuration) : null;
        this.dataReceivingDuration = validForTimeDuration(dataReceivingCompletedAt, acknowledgedAt) ? (dataReceivingCompletedAt - acknowledgedAt) : 0L;
        this.productOpsEndDurationStr = validForTimestamp(productOpsEndDuration) ? DmjUtil.formatDurationMS(productOpsEndDuration) : null;
        this.tempInsertionDurationStr = validForTimestamp(tempInsertionDuration) ? DmjUtil.formatDurationMS(tempInsertionDuration) : null;
        this.dataReceivingDurationStr = validForTimestamp(dataReceivingDuration) ? DmjUtil.formatDurationMS(dataReceivingDuration) : null;

        this.coreSyncEngineOpsEndedAtStr = validForTimestamp(coreSyncEngineOpsEndedAt) ? DmjUtil.longDateToString(coreSyncEngineOpsEndedAt) : null;
        this.tempInsertionCompletedAtStr = validForTimestamp(tempInsertionCompletedAt) ? DmjUtil.longDateToString(tempInsertionCompletedAt) : null;
        this.dataReceivingCompletedAtStr = validForTimestamp(dataReceivingCompletedAt) ? DmjUtil.longDateToString(dataReceivingCompletedAt) : null;

        this.coreSyncEngineOpsEndDuration = validForTimeDuration(coreSyncEngineOpsEndedAt, coreSyncEngineOpsStartedAt) ? (coreSyncEngineOpsEndedAt - coreSyncEngineOpsStartedAt) : 0L;
        this.coreSyncEngineOpsStartedAtStr = validForTimestamp(coreSyncEngineOpsStartedAt) ? DmjUtil.longDateToString(coreSyncEngineOpsStartedAt) : null;
        this.coreSyncEngineOpsStartDuration = validForTimeDuration(coreSyncEngineOpsStartedAt, tempInsertionCompletedAt) ? (coreSyncEngineOpsStartedAt - tempInsertionCompletedAt) : 0L;

        this.coreSyncEngineOpsEndDurationStr = validForTimestamp(coreSyncEngineOpsEndDuration) ? DmjUtil.formatDurationMS(coreSyncEngineOpsEndDuration) : null;
        this.coreSyncEngineOpsStartDurationStr = validForTimestamp(coreSyncEngineOpsStartDuration) ? DmjUtil.formatDurationMS(coreSyncEngineOpsStartDuration) : null;
        return true;
    }

    /**
     * Adds each derived value, none of which has a ByteSerial id, on top of the JSON built by the
     * ByteAble default.
     */
    @Override
    public JSONObject toJson() {
        JSONObject tempJson = ByteAble.super.toJson();

        safeAddToJson(tempJson, "syncTypeStr", syncTypeStr);
        safeAddToJson(tempJson, "totalDuration", totalDuration);
        safeAddToJson(tempJson, "totalDurationStr", totalDurationStr);
        safeAddToJson(tempJson, "acknowledgedAtStr", acknowledgedAtStr);
        safeAddToJson(tempJson, "syncRequestedAtStr", syncRequestedAtStr);
        safeAddToJson(tempJson, "syncReqAckDuration", syncReqAckDuration);
        safeAddToJson(tempJson, "productOpsEndedAtStr", productOpsEndedAtStr);
        safeAddToJson(tempJson, "productOpsEndDuration", productOpsEndDuration);
        safeAddToJson(tempJson, "tempInsertionDuration", tempInsertionDuration);
        safeAddToJson(tempJson, "syncReqAckDurationStr", syncReqAckDurationStr);
        safeAddToJson(tempJson, "dataReceivingDuration", dataReceivingDuration);
        safeAddToJson(tempJson, "productOpsEndDurationStr", productOpsEndDurationStr);
        safeAddToJson(tempJson, "tempInsertionDurationStr", tempInsertionDurationStr);
        safeAddToJson(tempJson, "dataReceivingDurationStr", dataReceivingDurationStr);
        safeAddToJson(tempJson, "coreSyncEngineOpsEndedAtStr", coreSyncEngineOpsEndedAtStr);
        safeAddToJson(tempJson, "tempInsertionCompletedAtStr", tempInsertionCompletedAtStr);
        safeAddToJson(tempJson, "dataReceivingCompletedAtStr", dataReceivingCompletedAtStr);
        safeAddToJson(tempJson, "coreSyncEngineOpsEndDuration", coreSyncEngineOpsEndDuration);
        safeAddToJson(tempJson, "coreSyncEngineOpsStartedAtStr", coreSyncEngineOpsStartedAtStr);
        safeAddToJson(tempJson, "coreSyncEngineOpsStartDuration", coreSyncEngineOpsStartDuration);
        safeAddToJson(tempJson, "coreSyncEngineOpsEndDurationStr", coreSyncEngineOpsEndDurationStr);
        safeAddToJson(tempJson, "coreSyncEngineOpsStartDurationStr", coreSyncEngineOpsStartDurationStr);

        // The per-file list is added only when it is non-empty, each entry rendered by its own
        // toJson.
        if (detailedIdpFileIoModels != null && !detailedIdpFileIoModels.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (DetailedIdpFileIoModel detailedIdpFileIoModel : detailedIdpFileIoModels) {
                jsonArray.put(detailedIdpFileIoModel.toJson());
            }
            safeAddToJson(tempJson, "detailedIdpFileIoModels", jsonArray);
        }

        return tempJson;
    }

    @Override
    public String toString() {
        // Pretty-printed toJson output, so logging a model shows the derived timings as well as
        // the stored fields.
        return DmjUtil.getPrettyJSON(toJson());
    }


    /**
     * Starts from all defaults. The Builder constructor then puts empty phase models, an empty
     * summary and an empty file list in place of the null defaults.
     */
    public static Builder newBuilder() {
        return new Builder(null);
    }

    /**
     * Copies references, not contents. The builder holds the same sub-model objects and the same
     * per-file list as this model, so entries added through the builder also land in this model's
     * list, and build feeds this model's summary object.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }


    /**
     * Public setters cover the scalar fields, the event list and the summary. The setters for the
     * four phase models are private, so within this class only updateDbOpsModel and reloadFromDb
     * replace them.
     */
    public static final class Builder {
        private Integer statusId;
        private Integer syncType;
        private Integer lastCount;
        private Integer firstCount;
        private Integer postedCount;
        private Long syncTokenId;
        private Long collationId;

        private DomainModel domainModel;
        private DbPhaseOpsModel tempOpsModel;
        private DbPhaseOpsModel coreOpsModel;
        private DbPhaseOpsModel prodOpsModel;

        private Integer receivedCount;
        private Long acknowledgedAt;
        private Long syncRequestedAt;
        private DbPhaseOpsModel eventOpsDetails;
        private List<DetailedEventOpsModel> detailedEventOps;
        private Integer preProcessedCount;

        private Long productOpsEndedAt;
        private SummarizedIdpFileIoModel summarizedIdpFileIoModel;
        private List<DetailedIdpFileIoModel> detailedIdpFileIoModels;

        private Long dataReceivingCompletedAt;
        private Long tempInsertionCompletedAt;
        private Long coreSyncEngineOpsEndedAt;
        private Long coreSyncEngineOpsStartedAt;

        /**
         * A null source gives all-null defaults, as used by newBuilder; a non-null source is
         * copied field by field as references.
         */
        private Builder(DirectorySyncTokenModel directorySyncTokenModel) {
            boolean isNull = (directorySyncTokenModel == null);
            this.statusId = !isNull ? directorySyncTokenModel.getStatusId() : getDefaultStatusId();
            this.syncType = !isNull ? directorySyncTokenModel.getSyncType() : getDefaultSyncType();
            this.lastCount = !isNull ? directorySyncTokenModel.getLastCount() : getDefaultLastCount();
            this.firstCount = !isNull ? directorySyncTokenModel.getFirstCount() : getDefaultFirstCount();
            this.postedCount = !isNull ? directorySyncTokenModel.getPostedCount() : getDefaultPostedCount();
            this.syncTokenId = !isNull ? directorySyncTokenModel.getSyncTokenId() : getDefaultSyncTokenId();
            this.collationId = !isNull ? directorySyncTokenModel.getCollationId() : getDefaultCollationId();
            this.domainModel = !isNull ? directorySyncTokenModel.getDomainModel() : getDefaultDomainModel();
            this.tempOpsModel = !isNull ? directorySyncTokenModel.getTempOpsModel() : getDefaultTempOpsModel();
            this.coreOpsModel = !isNull ? directorySyncTokenModel.getCoreOpsModel() : getDefaultCoreOpsModel();
            this.prodOpsModel = !isNull ? directorySyncTokenModel.getProdOpsModel() : getDefaultProdOpsModel();

            this.receivedCount = !isNull ? directorySyncTokenModel.getReceivedCount() : getDefaultReceivedCount();
            this.acknowledgedAt = !isNull ? directorySyncTokenModel.getAcknowledgedAt() : getDefaultAcknowledgedAt();
            this.syncRequestedAt = !isNull ? directorySyncTokenModel.getSyncRequestedAt() : getDefaultSyncRequestedAt();
            this.eventOpsDetails = !isNull ? directorySyncTokenModel.getEventOpsDetails() : getDefaultEventOpsDetails();
            this.detailedEventOps = !isNull ? directorySyncTokenModel.getDetailedEventOps() : getDefaultDetailedEventOps();
            this.preProcessedCount = !isNull ? directorySyncTokenModel.getPreProcessedCount() : getDefaultPreProcessedCount();

            this.productOpsEndedAt = !isNull ? directorySyncTokenModel.getProductOpsEndedAt() : getDefaultProductOpsEndedAt();
            this.summarizedIdpFileIoModel = !isNull ? directorySyncTokenModel.getSummarizedIdpFileIoModel() : getDefaultSummarizedIdpFileIoModel();
            this.detailedIdpFileIoModels = !isNull ? directorySyncTokenModel.getDetailedIdpFileIoModels() : getDefaultDetailedIdpFileIoModels();

            this.dataReceivingCompletedAt = !isNull ? directorySyncTokenModel.getDataReceivingCompletedAt() : getDefaultDataReceivingCompletedAt();
            this.tempInsertionCompletedAt = !isNull ? directorySyncTokenModel.getTempInsertionCompletedAt() : getDefaultTempInsertionCompletedAt();
            this.coreSyncEngineOpsEndedAt = !isNull ? directorySyncTokenModel.getCoreSyncEngineOpsEndedAt() : getDefaultCoreSyncEngineOpsEndedAt();
            this.coreSyncEngineOpsStartedAt = !isNull ? directorySyncTokenModel.getCoreSyncEngineOpsStartedAt() : getDefaultCoreSyncEngineOpsStartedAt();

            // Missing sub-objects are replaced by empty ones, so each built model has non-null
            // phase models, summary and file list, and build can feed the summary without a null
            // check. The event detail list is not covered and may stay null.
            if (this.detailedIdpFileIoModels == null) {
                this.detailedIdpFileIoModels = new ArrayList<>();
            }
            if (this.summarizedIdpFileIoModel == null) {
                this.summarizedIdpFileIoModel = new SummarizedIdpFileIoModel();
            }

            if (this.tempOpsModel == null) {
                this.tempOpsModel = DbPhaseOpsModel.newBuilder().build();
            }
            if (this.coreOpsModel == null) {
                this.coreOpsModel = DbPhaseOpsModel.newBuilder().build();
            }
            if (this.prodOpsModel == null) {
                this.prodOpsModel = DbPhaseOpsModel.newBuilder().build();
            }
            if (this.eventOpsDetails == null) {
                this.eventOpsDetails = DbPhaseOpsModel.newBuilder().build();
            }
        }

        private Integer getStatusId() {
            return statusId;
        }

        public Builder setStatusId( Integer statusId ) {
            this.statusId = statusId;
            return this;
        }

        private Integer getSyncType() {
            return syncType;
        }

        public Builder setSyncType( Integer syncType ) {
            this.syncType = syncType;
            return this;
        }

        private Integer getLastCount() {
            return lastCount;
        }

        public Builder setLastCount( Integer lastCount ) {
            this.lastCount = lastCount;
            return this;
        }

        private Integer getFirstCount() {
            return firstCount;
        }

        public Builder setFirstCount( Integer firstCount ) {
            this.firstCount = firstCount;
            return this;
        }

        private Integer getPostedCount() {
            return postedCount;
        }

        public Builder setPostedCount( Integer postedCount ) {
            this.postedCount = postedCount;
            return this;
        }

        private Long getSyncTokenId() {
            return syncTokenId;
        }

        public Builder setSyncTokenId( Long syncTokenId ) {
            this.syncTokenId = syncTokenId;
            return this;
        }

        private Long getCollationId() {
            return collationId;
        }

        public Builder setCollationId( Long collationId ) {
            this.collationId = collationId;
            return this;
        }

        private DomainModel getDomainModel() {
            return domainModel;
        }

        public Builder setDomainModel( DomainModel domainModel ) {
            this.domainModel = domainModel;
            return this;
        }

        private DbPhaseOpsModel getTempOpsModel() {
            return tempOpsModel;
        }

        /**
         * Used by updateDbOpsModel after rebuilding a phase model, and by reloadFromDb when
         * restoring phase models from the VALUE bytes.
         */
        private Builder setTempOpsModel( DbPhaseOpsModel tempOpsModel ) {
            this.tempOpsModel = tempOpsModel;
            return this;
        }

        private DbPhaseOpsModel getCoreOpsModel() {
            return coreOpsModel;
        }

        private Builder setCoreOpsModel( DbPhaseOpsModel coreOpsModel ) {
            this.coreOpsModel = coreOpsModel;
            return this;
        }

        private DbPhaseOpsModel getProdOpsModel() {
            return prodOpsModel;
        }

        private Builder setProdOpsModel( DbPhaseOpsModel prodOpsModel ) {
            this.prodOpsModel = prodOpsModel;
            return this;
        }

        private Integer getReceivedCount() {
            return receivedCount;
        }

        public Builder setReceivedCount( Integer receivedCount ) {
            this.receivedCount = receivedCount;
            return this;
        }

        private Long getAcknowledgedAt() {
            return acknowledgedAt;
        }

        public Builder setAcknowledgedAt( Long acknowledgedAt ) {
            this.acknowledgedAt = acknowledgedAt;
            return this;
        }

        private Long getSyncRequestedAt() {
            return syncRequestedAt;
        }

        public Builder setSyncRequestedAt( Long syncRequestedAt ) {
            this.syncRequestedAt = syncRequestedAt;
            return this;
        }

        private DbPhaseOpsModel getEventOpsDetails() {
            return eventOpsDetails;
        }

        private Builder setEventOpsDetails( DbPhaseOpsModel eventOpsDetails ) {
            this.eventOpsDetails = eventOpsDetails;
            return this;
        }

        private List<DetailedEventOpsModel> getDetailedEventOps() {
            return detailedEventOps;
        }

        /**
         * Replaces the whole list. mergeOrIncrementCounts uses this to take a source model's event
         * details as they are.
         */
        public Builder setDetailedEventOps( List<DetailedEventOpsModel> detailedEventOps ) {
            this.detailedEventOps = detailedEventOps;
            return this;
        }

        private SummarizedIdpFileIoModel getSummarizedIdpFileIoModel() {
            return summarizedIdpFileIoModel;
        }

        /**
         * Setting null here makes build fail with a NullPointerException, because build calls
         * addToSummarizedIdpFileIoModel on this object.
         */
        public Builder setSummarizedIdpFileIoModel( SummarizedIdpFileIoModel summarizedIdpFileIoModel ) {
            this.summarizedIdpFileIoModel = summarizedIdpFileIoModel;
            return this;
        }

        /**
         * Passes the list to the summary at once. build calls this again with the builder's full
         * per-file list.
         */
        public Builder addToSummarizedIdpFileIoModel(List<DetailedIdpFileIoModel> detailedIdpFileIoModels) {
            this.summarizedIdpFileIoModel.addDetailedIdpFileIoModels(detailedIdpFileIoModels);
            return this;
        }

        private Integer getPreProcessedCount() {
            return preProcessedCount;
        }

        public Builder setPreProcessedCount( Integer preProcessedCount ) {
            this.preProcessedCount = preProcessedCount;
            return this;
        }

        private Long getProductOpsEndedAt() {
            return productOpsEndedAt;
        }

        public Builder setProductOpsEndedAt( Long productOpsEndedAt ) {
            this.productOpsEndedAt = productOpsEndedAt;
            return this;
        }

        private List<DetailedIdpFileIoModel> getDetailedIdpFileIoModels() {
            return detailedIdpFileIoModels;
        }

        /**
         * Appends to the list the builder holds, which after toBuilder is the source model's own
         * list.
         */
        public Builder addDetailedIdpFileIoModels( DetailedIdpFileIoModel detailedIdpFileIoModel ) {
            this.detailedIdpFileIoModels.add(detailedIdpFileIoModel);
            return this;
        }

        private Long getDataReceivingCompletedAt() {
            return dataReceivingCompletedAt;
        }

        public Builder setDataReceivingCompletedAt( Long dataReceivingCompletedAt ) {
            this.dataReceivingCompletedAt = dataReceivingCompletedAt;
            return this;
        }

        private Long getTempInsertionCompletedAt() {
            return tempInsertionCompletedAt;
        }

        public Builder setTempInsertionCompletedAt( Long tempInsertionCompletedAt ) {
            this.tempInsertionCompletedAt = tempInsertionCompletedAt;
            return this;
        }

        private Long getCoreSyncEngineOpsEndedAt() {
            return coreSyncEngineOpsEndedAt;
        }

        public Builder setCoreSyncEngineOpsEndedAt( Long coreSyncEngineOpsEndedAt ) {
            this.coreSyncEngineOpsEndedAt = coreSyncEngineOpsEndedAt;
            return this;
        }

        private Long getCoreSyncEngineOpsStartedAt() {
            return coreSyncEngineOpsStartedAt;
        }

        public Builder setCoreSyncEngineOpsStartedAt( Long coreSyncEngineOpsStartedAt ) {
            this.coreSyncEngineOpsStartedAt = coreSyncEngineOpsStartedAt;
            return this;
        }

        /**
         * The summary is fed before the model is constructed, so the constructor receives a
         * summary that already holds the builder's per-file entries.
         */
        public DirectorySyncTokenModel build() {
            //ensure summary is updated
            addToSummarizedIdpFileIoModel(this.detailedIdpFileIoModels);
            return new DirectorySyncTokenModel(this);
        }
    }


    public Integer getStatusId() {
        return statusId;
    }

    /**
     * Changes the model in place. The next updateDirectorySyncDetails call reads the new value to
     * choose between passing the model on and an in-memory merge. Derived values are not
     * recomputed, and none of them reads statusId.
     */
    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public Integer getSyncType() {
        return syncType;
    }

    public Integer getLastCount() {
        return lastCount;
    }

    public Integer getFirstCount() {
        return firstCount;
    }

    public Integer getPostedCount() {
        return postedCount;
    }

    public Long getSyncTokenId() {
        return syncTokenId;
    }

    public Long getCollationId() {
        return collationId;
    }

    public DomainModel getDomainModel() {
        return domainModel;
    }

    public DbPhaseOpsModel getTempOpsModel() {
        return tempOpsModel;
    }

    public DbPhaseOpsModel getCoreOpsModel() {
        return coreOpsModel;
    }

    public DbPhaseOpsModel getProdOpsModel() {
        return prodOpsModel;
    }

    public Integer getReceivedCount() {
        return receivedCount;
    }

    public Long getAcknowledgedAt() {
        return acknowledgedAt;
    }

    public Long getSyncRequestedAt() {
        return syncRequestedAt;
    }

    public DbPhaseOpsModel getEventOpsDetails() {
        return eventOpsDetails;
    }

    public List<DetailedEventOpsModel> getDetailedEventOps() {
        return detailedEventOps;
    }

    /**
     * Used by the Builder constructor to share this list with a builder.
     */
    private List<DetailedIdpFileIoModel> getDetailedIdpFileIoModels() {
        return detailedIdpFileIoModels;
    }

    /**
     * The list is non-null for each model from Builder.build. The no-argument constructor leaves
     * it null, and calling this then throws a NullPointerException.
     */
    public Iterator<DetailedIdpFileIoModel> getDetailedIdpFileIosItr() {
        return this.detailedIdpFileIoModels.iterator();
    }

    public Integer getPreProcessedCount() {
        return preProcessedCount;
    }

    public Long getProductOpsEndedAt() {
        return productOpsEndedAt;
    }

    public SummarizedIdpFileIoModel getSummarizedIdpFileIoModel() {
        return summarizedIdpFileIoModel;
    }

    public Long getDataReceivingCompletedAt() {
        return dataReceivingCompletedAt;
    }

    public Long getTempInsertionCompletedAt() {
        return tempInsertionCompletedAt;
    }

    public Long getCoreSyncEngineOpsEndedAt() {
        return coreSyncEngineOpsEndedAt;
    }

    public Long getCoreSyncEngineOpsStartedAt() {
        return coreSyncEngineOpsStartedAt;
    }

    public String getSyncTypeStr() {
        return syncTypeStr;
    }

    public Long getTotalDuration() {
        return totalDuration;
    }

    public String getTotalDurationStr() {
        return totalDurationStr;
    }

    public String getAcknowledgedAtStr() {
        return acknowledgedAtStr;
    }

    public String getSyncRequestedAtStr() {
        return syncRequestedAtStr;
    }

    public Long getSyncReqAckDuration() {
        return syncReqAckDuration;
    }

    public String getProductOpsEndedAtStr() {
        return productOpsEndedAtStr;
    }

    public Long getProductOpsEndDuration() {
        return productOpsEndDuration;
    }

    public Long getTempInsertionDuration() {
        return tempInsertionDuration;
    }

    public String getSyncReqAckDurationStr() {
        return syncReqAckDurationStr;
    }

    public Long getDataReceivingDuration() {
        return dataReceivingDuration;
    }

    public String getProductOpsEndDurationStr() {
        return productOpsEndDurationStr;
    }

    public String getTempInsertionDurationStr() {
        return tempInsertionDurationStr;
    }

    public String getDataReceivingDurationStr() {
        return dataReceivingDurationStr;
    }

    public String getCoreSyncEngineOpsEndedAtStr() {
        return coreSyncEngineOpsEndedAtStr;
    }

    public String getTempInsertionCompletedAtStr() {
        return tempInsertionCompletedAtStr;
    }

    public String getDataReceivingCompletedAtStr() {
        return dataReceivingCompletedAtStr;
    }

    public Long getCoreSyncEngineOpsEndDuration() {
        return coreSyncEngineOpsEndDuration;
    }

    public String getCoreSyncEngineOpsStartedAtStr() {
        return coreSyncEngineOpsStartedAtStr;
    }

    public Long getCoreSyncEngineOpsStartDuration() {
        return coreSyncEngineOpsStartDuration;
    }

    public String getCoreSyncEngineOpsEndDurationStr() {
        return coreSyncEngineOpsEndDurationStr;
    }

    public String getCoreSyncEngineOpsStartDurationStr() {
        return coreSyncEngineOpsStartDurationStr;
    }

    /**
     * Sums the four phases where work is done: data receiving, temp insertion, core engine run and
     * product ops. Example: 20000 + 5000 + 25000 + 4000 gives 54000 ms. handlePostInitialization
     * sets each of these to a non-null value, so -1 comes back only when that method has not run
     * on this instance.
     */
    public long getTotalActiveHotProcTime() {
        if(getDataReceivingDuration() != null &&
                getTempInsertionDuration() != null &&
                getProductOpsEndDuration() != null &&
                getCoreSyncEngineOpsEndDuration() != null){

            return
                    Math.max(0L, getDataReceivingDuration()) +
                    Math.max(0L, getTempInsertionDuration()) +
                    Math.max(0L, getProductOpsEndDuration()) +
                    Math.max(0L, getCoreSyncEngineOpsEndDuration());
        }
        return -1L;
    }

    /**
     * Sums the two waits: from the sync request to its acknowledgement, and from the end of temp
     * insertion to the start of the core engine. Example: 1000 + 2000 gives 3000 ms. It returns -1
     * under the same condition as getTotalActiveHotProcTime.
     */
    public long getTotalPassiveColdWaitTime() {
        if(getSyncReqAckDuration() != null &&
                getCoreSyncEngineOpsStartDuration() != null) {
            return
                Math.max(0L, getSyncReqAckDuration()) +
                Math.max(0L, getCoreSyncEngineOpsStartDuration());
        }
        return -1L;
    }

    /**
     * Gives cold time as a whole-number percentage of hot time, truncated by integer division.
     * Example: cold 3000 and hot 54000 give 300000 / 54000 = 5. A hot time of 0 or -1, or a cold
     * time of -1, returns -1 instead of dividing.
     */
    public long getTotalHotVsColdPercentage() {
        long hot = getTotalActiveHotProcTime();
        long cold = getTotalPassiveColdWaitTime();
        if(hot > 0 && cold >= 0L) {
            return ((cold * 100L) / hot);//as % of hot processing
        }
        return -1L;
    }

    /**
     * Subtracts the six phase durations from the total; the rest is time no phase accounts for,
     * including any phase stored as 0 because a timestamp was missing. Example: 60000 - 1000 -
     * 20000 - 5000 - 2000 - 25000 - 4000 = 3000. The parts are not clamped here, so when the total
     * is 0 but phases are not, the result is negative.
     */
    public long getUnAccountedForTime() {
        if(getTotalDuration() != null &&
                getSyncReqAckDuration() != null &&
                getDataReceivingDuration() != null &&
                getTempInsertionDuration() != null &&
                getCoreSyncEngineOpsStartDuration() != null &&
                getCoreSyncEngineOpsEndDuration() != null &&
                getProductOpsEndDuration() != null
        ){
            return (getTotalDuration() -
                    getSyncReqAckDuration() -
                    getDataReceivingDuration() -
                    getTempInsertionDuration() -
                    getCoreSyncEngineOpsStartDuration() -
                    getCoreSyncEngineOpsEndDuration() -
                    getProductOpsEndDuration()
                   );
        }
        return -1L;
    }

    /**
     * Records a temp-table insert only when rows were inserted. A count of zero or less adds
     * nothing and triggers no sync-details update, even on CSEZ. The block name sends the entry to
     * the temp phase model through getPhaseOpsModel.
     */
    public void incrementTempOps(final int rowsInserted, final long duration) throws Exception {
        if(rowsInserted > 0) {
            DetailedDbOpsModel.Builder builder = DetailedDbOpsModel.newBuilder();
            builder.setDuration(duration);
            DetailedDbOpsModel detailedDBOpsModel = builder.setAffectedRows(rowsInserted).
                    setDirectorySyncQueryConstant(DirectorySyncQueryConstant.INSERT_INTO_TMP).build();
            incrementDbPhaseOpsModel("DirectoryTempDataHandler", detailedDBOpsModel);
        }
    }


    /**
     * block must be one of the names getPhaseOpsModel maps; any other name gives null there, and
     * the add throws a NullPointerException. The entry is added in place to this model's own phase
     * model, then updateDirectorySyncDetails runs. A negative affected-row count is never
     * recorded.
     */
    public void incrementDbPhaseOpsModel(final String block, final DetailedDbOpsModel detailedDbOpsModel) throws Exception {
        if( detailedDbOpsModel.getAffectedRows() > 0 ||
                (DmjUtil.isCsez() && detailedDbOpsModel.getAffectedRows() >= 0) //on CSEZ, ops with 0 affected rows are recorded too
            ){
            IDPSlogger.ASYNCH.log(Level.INFO, "{0} block increment begins", block);
            getPhaseOpsModel(block).add(detailedDbOpsModel);
            updateDirectorySyncDetails();
            IDPSlogger.ASYNCH.log(Level.INFO, "{0} block increment ends", block);
        }
    }

    /**
     * The postSyncEngine name makes getPhaseOpsModel send these entries to the prod phase model.
     */
    public void incrementProdOps(final DetailedDbOpsModel detailedDbOpsModel) throws Exception {
        incrementDbPhaseOpsModel("postSyncEngine", detailedDbOpsModel);
    }

    /**
     * postedData must not be null. An empty array writes no file, records nothing and returns
     * null. Only the write itself is timed, and it is recorded as a WRITE with the returned path.
     */
    public String writeFile(final byte[] postedData) throws Exception {
        String dataFilePath = null;
        long fileSize = postedData.length;
        if(fileSize > 0L) {
            long fileWriteStart = System.currentTimeMillis();
            // If the write throws, nothing is recorded and the exception propagates to the caller.
            dataFilePath = DirectoryUtil.writeDataIntoFileForProcessingLater(postedData);
            long fileWriteEnd = System.currentTimeMillis();
            DetailedIdpFileIoModel detailedIdpFileIoModel = DetailedIdpFileIoModel.newBuilder().setFileSize(fileSize).
                    setFileOpEnd(fileWriteEnd).setFileOpStart(fileWriteStart).setDataFilePath(dataFilePath).setFileOpType(DetailedIdpFileIoModel.WRITE).build();
            IDPSlogger.ASYNCH.log(Level.INFO, "write file update begins:{0}", detailedIdpFileIoModel);
            detailedIdpFileIoModels.add(detailedIdpFileIoModel);
            // Each recorded write is followed at once by its own sync-details update, before the
            // path is returned.
            updateDirectorySyncDetails();
            IDPSlogger.ASYNCH.log(Level.INFO, "write file updated ends:{0}", detailedIdpFileIoModel);
        }
        return dataFilePath;
    }

    /**
     * A null path returns null and records nothing. DirectoryUtil.readAndDeleteFile fills the
     * mutable holders with the file size and with the start and end times of the read and the
     * delete. The finally block records a READ and a DELETE entry from them whether the call
     * returned or threw, so a step that was never reached is recorded with times of 0.
     */
    public Object readAndDeleteFile(final String rawFilePath) throws Exception {
        if(rawFilePath != null) {
            MutableInt fileSize = new MutableInt(0);
            MutableLong fileReadStart = new MutableLong(0L);
            MutableLong fileReadEnd = new MutableLong(0L);
            MutableLong fileDeleteStart = new MutableLong(0L);
            MutableLong fileDeleteEnd = new MutableLong(0L);
            try {
                return DirectoryUtil.readAndDeleteFile(rawFilePath, fileReadStart, fileReadEnd, fileDeleteStart, fileDeleteEnd, fileSize);
            } finally {
                // Both entries carry the same path and size; only the times and the operation type
                // differ.
                DetailedIdpFileIoModel detailedIdpFileIoModel = DetailedIdpFileIoModel.newBuilder().setDataFilePath(rawFilePath).setFileSize(fileSize.intValue()).
                        setFileOpEnd(fileReadEnd.longValue()).setFileOpStart(fileReadStart.longValue()).setFileOpType(DetailedIdpFileIoModel.READ).build();
                IDPSlogger.ASYNCH.log(Level.INFO, "read file update begins:{0}", detailedIdpFileIoModel);
                detailedIdpFileIoModels.add(detailedIdpFileIoModel);

                detailedIdpFileIoModel = DetailedIdpFileIoModel.newBuilder().setDataFilePath(rawFilePath).setFileSize(fileSize.intValue()).
                        setFileOpEnd(fileDeleteEnd.longValue()).setFileOpStart(fileDeleteStart.longValue()).setFileOpType(DetailedIdpFileIoModel.DELETE).build();
                IDPSlogger.ASYNCH.log(Level.INFO, "delete file update begins:{0}", detailedIdpFileIoModel);
                detailedIdpFileIoModels.add(detailedIdpFileIoModel);

                // One sync-details update covers both entries, and the last log line shows the
                // DELETE entry.
                updateDirectorySyncDetails();
                IDPSlogger.ASYNCH.log(Level.INFO, "read and delete file updated ends:{0}", detailedIdpFileIoModel);
            }
        }
        return null;
    }

    /**
     * If any of the ops models got new entries, or the source holds event details of its own, a new
     * model is built, as the model is immutable.
     */
    public DirectorySyncTokenModel mergeOrIncrementCounts(DirectorySyncTokenModel newDirSyncTokenModel) {
        if(newDirSyncTokenModel != null) {
            // The builder shares this model's sub-objects and per-file list, so file entries taken
            // from the source are appended straight into this model's list.
            Builder builder = toBuilder();
            // Each call walks the source's entries for one model type, flags the new ones as
            // serialized and folds them into the builder. Entries already flagged are skipped, so
            // merging the same source a second time finds nothing new and returns this.
            boolean fileModelUpdated = updateDbOpsModel(builder, newDirSyncTokenModel, FILE_OPS_MODEL);
            boolean tempModelUpdated = updateDbOpsModel(builder, newDirSyncTokenModel, TEMP_OPS_MODEL);
            boolean coreModelUpdated = updateDbOpsModel(builder, newDirSyncTokenModel, CORE_OPS_MODEL);
            boolean prodModelUpdated = updateDbOpsModel(builder, newDirSyncTokenModel, PROD_OPS_MODEL);
            boolean eventModelUpdated = updateDbOpsModel(builder, newDirSyncTokenModel, EVENT_OPS_MODEL);
            // The event details are kept whole: a source that holds a list of its own started from
            // this model's list and added to it.
            boolean eventDetailsUpdated = newDirSyncTokenModel.getDetailedEventOps() != null && newDirSyncTokenModel.getDetailedEventOps() != getDetailedEventOps();
            // When taken, the source's list replaces the event detail list as a whole in the built
            // model.
            if(eventDetailsUpdated) {
                builder.setDetailedEventOps(newDirSyncTokenModel.getDetailedEventOps());
            }
            IDPSlogger.ASYNCH.log(Level.INFO, "fileModelUpdated:{0}, tempModelUpdated:{1}, coreModelUpdated:{2}, prodModelUpdated:{3}, eventModelUpdated:{4}",
                    new Object[]{fileModelUpdated, tempModelUpdated, coreModelUpdated, prodModelUpdated, eventModelUpdated});
            // When nothing new was found, the builder is dropped and this model is returned.
            if(fileModelUpdated || tempModelUpdated || coreModelUpdated || prodModelUpdated || eventModelUpdated || eventDetailsUpdated) {

                // build passes the full per-file list to the summary, which this model shares with
                // the builder.
                DirectorySyncTokenModel updatedDirSyncTokenModel = builder.build();

                //diff-reporting
                String diff = getDiff( updatedDirSyncTokenModel , newDirSyncTokenModel );
                // The diff compares the merged model with the source before any setFrom runs, and
                // it is only logged.
                IDPSlogger.ASYNCH.log(Level.INFO, "diff between existingDirSyncTokenModel and newDirSyncTokenModel:{0}", diff);

                // setFrom is called on the source's own sub-models with the merged ones; this is
                // the only step here that acts on the source. When the source is this model, as in
                // updateDirectorySyncDetails, this is how this instance's own summary and phase
                // models receive the merged state, even though the returned model is not kept
                // there.
                if(fileModelUpdated) {
                    newDirSyncTokenModel.getSummarizedIdpFileIoModel().setFrom(updatedDirSyncTokenModel.getSummarizedIdpFileIoModel());
                }

                if(tempModelUpdated) {
                    newDirSyncTokenModel.getTempOpsModel().setFrom(updatedDirSyncTokenModel.getTempOpsModel());
                }

                if(coreModelUpdated) {
                    newDirSyncTokenModel.getCoreOpsModel().setFrom(updatedDirSyncTokenModel.getCoreOpsModel());
                }

                if(prodModelUpdated) {
                    newDirSyncTokenModel.getProdOpsModel().setFrom(updatedDirSyncTokenModel.getProdOpsModel());
                }

                if(eventModelUpdated) {
                    newDirSyncTokenModel.getEventOpsDetails().setFrom(updatedDirSyncTokenModel.getEventOpsDetails());
                }
                IDPSlogger.ASYNCH.log(Level.INFO, "from:{0} to:{1}", new Object[]{newDirSyncTokenModel, updatedDirSyncTokenModel});
                return updatedDirSyncTokenModel;
            }
        }
        return this;
    }

    /**
     * Returns null for a null source, an unknown type or a missing phase model, and
     * updateDbOpsModel treats null as nothing to merge. The file type iterates the source's
     * per-file list directly rather than a phase model's entries.
     */
    private Iterator<? extends DetailedOpsModel> getDetailedOpsModelIterator(final DirectorySyncTokenModel newDirSyncTokenModel, final byte modelType) {
        if(newDirSyncTokenModel != null) {
            DbPhaseOpsModel dbPhaseOpsModel = null;
            switch(modelType) {
                case FILE_OPS_MODEL:
                    return newDirSyncTokenModel.getDetailedIdpFileIosItr();

                case TEMP_OPS_MODEL:
                    dbPhaseOpsModel = newDirSyncTokenModel.getTempOpsModel();
                    break;
                case CORE_OPS_MODEL:
                    dbPhaseOpsModel = newDirSyncTokenModel.getCoreOpsModel();
                    break;

                case PROD_OPS_MODEL:
                    dbPhaseOpsModel = newDirSyncTokenModel.getProdOpsModel();
                    break;

                case EVENT_OPS_MODEL:
                    dbPhaseOpsModel = newDirSyncTokenModel.getEventOpsDetails();
                    break;
            }
            if(dbPhaseOpsModel != null) {
                return dbPhaseOpsModel.getDetailedDbOpsItr();
            }
        }
        return null;
    }

    /**
     * Returns true only when at least one entry not yet flagged serialized was found. The phase
     * builder starts from the builder's current phase model, so new entries add to what the target
     * already holds. For the file type it stays null, and entries go to the builder's per-file
     * list instead.
     */
    private boolean updateDbOpsModel(final Builder builder, final DirectorySyncTokenModel newDirSyncTokenModel, final byte modelType) {
        boolean modelUpdated = false;
        Iterator<? extends DetailedOpsModel> itr = getDetailedOpsModelIterator(newDirSyncTokenModel, modelType);
        if(itr != null && itr.hasNext()) {
            DbPhaseOpsModel.Builder dbPhaseOpsBuilder = null;
            if(modelType == TEMP_OPS_MODEL) {
                dbPhaseOpsBuilder = builder.getTempOpsModel().toBuilder();
            }

            if(modelType == CORE_OPS_MODEL) {
                dbPhaseOpsBuilder = builder.getCoreOpsModel().toBuilder();
            }

            if(modelType == PROD_OPS_MODEL) {
                dbPhaseOpsBuilder = builder.getProdOpsModel().toBuilder();
            }

            if(modelType == EVENT_OPS_MODEL) {
                dbPhaseOpsBuilder = builder.getEventOpsDetails().toBuilder();
            }

            while(itr.hasNext()) {
                DetailedOpsModel detailedOpsModel = itr.next();
                if(detailedOpsModel != null && !detailedOpsModel.isSerialized()) {
                    modelUpdated = true;
                    // The flag is set on the source's entry object itself before the entry is
                    // folded in, which stops a later merge of the same source from adding it
                    // again.
                    detailedOpsModel.setSerialized(true);
                    // isSelf is true when the model merges with itself; handleUpdate and the phase
                    // builder's add both receive it.
                    handleUpdate(modelType, detailedOpsModel, builder, dbPhaseOpsBuilder, (this == newDirSyncTokenModel));
                }
            }

            DbPhaseOpsModel dbPhaseOps = null;
            if(dbPhaseOpsBuilder != null) {
                dbPhaseOps = dbPhaseOpsBuilder.build();
            }

            // Only the phase model matching the type is replaced; for the file type none of these
            // apply, and dbPhaseOps stays null.
            if(modelType == TEMP_OPS_MODEL) {
                builder.setTempOpsModel(dbPhaseOps);
            }

            if(modelType == CORE_OPS_MODEL) {
                builder.setCoreOpsModel(dbPhaseOps);
            }

            if(modelType == PROD_OPS_MODEL) {
                builder.setProdOpsModel(dbPhaseOps);
            }

            if(modelType == EVENT_OPS_MODEL) {
                builder.setEventOpsDetails(dbPhaseOps);
            }
        }
        return modelUpdated;
    }

    //adds the ops entry to the builder matching its model type
    private void handleUpdate(final byte modelType , final DetailedOpsModel detailedOpsModel, final Builder builder, final DbPhaseOpsModel.Builder dbPhaseOpsBuilder, final boolean isSelf) {
        // File entries from this model itself are already in the shared list, so they are not
        // appended again. For the four phase types, isSelf is passed on to the phase builder's
        // add.
        if(modelType == FILE_OPS_MODEL && !isSelf) {
            builder.addDetailedIdpFileIoModels((DetailedIdpFileIoModel)detailedOpsModel);
        }else if(modelType == TEMP_OPS_MODEL || modelType == CORE_OPS_MODEL || modelType == PROD_OPS_MODEL || modelType == EVENT_OPS_MODEL) {
            dbPhaseOpsBuilder.add((DetailedDbOpsModel)detailedOpsModel, isSelf);
        }
    }

    /**
     * Rebuilds a model from the DirectorySyncDetails row, looking it up by sync token id first and
     * by collation id second. Any exception is logged and the method returns this, as it also does
     * when neither id is set or no row is found.
     */
    public DirectorySyncTokenModel reloadFromDb() {
        try {
            if(syncTokenId != null || collationId != null) {
                Row row = null;
                //SYNC_TOKEN_ID
                Criteria criteria = new Criteria(Column.getColumn("DirectorySyncDetails", "SYNC_TOKEN_ID"), syncTokenId, QueryConstants.EQUAL);
                DataObject dataObject = DmjUtil.getPersistenceLite().get("DirectorySyncDetails", criteria);
                // The token lookup is used only when exactly one row matches. Zero or several rows
                // fall through to the collation id lookup, which takes its row without a count
                // check.
                if (dataObject != null && dataObject.size("DirectorySyncDetails") == 1) {
                    row = dataObject.getRow("DirectorySyncDetails", criteria);
                }

                if(row == null) {
                    criteria = new Criteria(Column.getColumn("DirectorySyncDetails", "COLLATION_ID"), collationId, QueryConstants.EQUAL);
                    dataObject = DmjUtil.getPersistenceLite().get("DirectorySyncDetails", criteria);
                    row = dataObject.getRow("DirectorySyncDetails", criteria);
                }

                if (row != null) {
                    // The domain model is looked up by the row's DM_DOMAIN_ID, and the same id
                    // selects the domain's sync detail below.
                    Long dmDomainId = (Long) row.get("DM_DOMAIN_ID");
                    DomainModel domainModel = DMDomainDataHandler.getDmDomainById(dmDomainId);

                    Long curSyncRequestedAt = getSyncRequestedAt();
                    Long dbSyncRequestedAt = (Long) DMDomainSyncDetailsDataHandler.getDMdomainSyncDetail(dmDomainId, "LAST_SYNC_INITIATED");
                    Long finalSyncRequestedAt;
                    // Keeps the later of the in-memory request time and the domain's stored
                    // LAST_SYNC_INITIATED value. Example: 5000 in memory and 7000 stored give
                    // 7000; 9000 in memory and 7000 stored give 9000; null in memory gives the
                    // stored value.
                    if (dbSyncRequestedAt == null) {
                        finalSyncRequestedAt = curSyncRequestedAt;
                    } else {
                        if (curSyncRequestedAt == null || curSyncRequestedAt < dbSyncRequestedAt) {
                            finalSyncRequestedAt = dbSyncRequestedAt;
                        } else {//when current is latest
                            finalSyncRequestedAt = curSyncRequestedAt;
                        }
                    }

                    // Starts from a fresh builder, so fields not set here, such as
                    // productOpsEndedAt, keep their defaults and the per-file list starts empty.
                    // ADDED_AT becomes acknowledgedAt, and the two batch columns become the data
                    // receiving and temp insertion completion times.
                    DirectorySyncTokenModel.Builder builder = DirectorySyncTokenModel.newBuilder().
                            setDomainModel(domainModel).
                            setSyncRequestedAt(finalSyncRequestedAt).
                            setStatusId((Integer) row.get("STATUS_ID")).
                            setSyncType((Integer) row.get("SYNC_TYPE")).
                            setLastCount((Integer) row.get("LAST_COUNT")).
                            setAcknowledgedAt((Long) row.get("ADDED_AT")).
                            setCollationId((Long) row.get("COLLATION_ID")).
                            setFirstCount((Integer) row.get("FIRST_COUNT")).
                            setSyncTokenId((Long) row.get("SYNC_TOKEN_ID")).
                            setPostedCount((Integer) row.get("POSTED_COUNT")).
                            setReceivedCount((Integer) row.get("RECEIVED_COUNT")).
                            setPreProcessedCount((Integer) row.get("PRE_PROCESSED_COUNT")).
                            setDataReceivingCompletedAt((Long) row.get("CURRENT_BATCH_POSTED_AT")).
                            setTempInsertionCompletedAt((Long) row.get("LATEST_BATCH_PROCESSED_AT"));


                    // VALUE holds a Base64 encoding of a serialized model. Only its phase models,
                    // event details, file summary and core engine timestamps are taken, and the
                    // row columns supply the rest. With no VALUE, the builder's empty phase models
                    // and summary remain.
                    String byteArStr = (String)row.get("VALUE");
                    if(byteArStr != null) {
                        byte[] bar = Base64.getDecoder().decode(byteArStr);
                        DirectorySyncTokenModel curDstm = ByteAble.deByteObj(bar, DirectorySyncTokenModel.class);
                        builder.setTempOpsModel(curDstm.getTempOpsModel()).
                                setCoreOpsModel(curDstm.getCoreOpsModel()).
                                setProdOpsModel(curDstm.getProdOpsModel()).
                                setEventOpsDetails(curDstm.getEventOpsDetails()).
                                setDetailedEventOps(curDstm.getDetailedEventOps()).
                                setSummarizedIdpFileIoModel(curDstm.getSummarizedIdpFileIoModel()).
                                setCoreSyncEngineOpsEndedAt(curDstm.getCoreSyncEngineOpsEndedAt()).
                                setCoreSyncEngineOpsStartedAt(curDstm.getCoreSyncEngineOpsStartedAt());
                    }

                    // build runs the constructor's derived-value step, so the durations reflect
                    // the reloaded timestamps.
                    DirectorySyncTokenModel directorySyncTokenModel = builder.build();//a re-load from db
                    // The diff compares the current model with the reloaded one and is only
                    // logged.
                    String diff = getDiff(this, directorySyncTokenModel);//re-loaded from db
                    IDPSlogger.QUEUE.log(Level.INFO, "able to re-load from db with diff:{0}", diff);
                    return directorySyncTokenModel;
                }
            }
        }catch(Exception e) {
            // The exception is logged at SEVERE, and control then reaches the fallback return
            // below.
            IDPSlogger.ERR.log(Level.SEVERE, null, e);
        }
        IDPSlogger.QUEUE.log(Level.INFO, "could not re-load from db");
        return this;
    }

    /**
     * Maps a block name to the phase model it fills; two names share the prod phase model. An
     * empty or unknown name returns null.
     */
    public DbPhaseOpsModel getPhaseOpsModel(final String block) {
        if(!DmjUtil.isStringEmpty(block)) {
            switch (block) {
                case "coreSyncEngine":
                    return getCoreOpsModel();
                case "postSyncEngine":
                case "MDMDirectoryDataPersistor":
                    return getProdOpsModel();
                case "DirectoryTempDataHandler":
                    return getTempOpsModel();
                case "DirectoryEventsUtil":
                    return getEventOpsDetails();
            }
        }
        return null;
    }

    /**
     * Both models must be non-null. Each line is numbered by the field's position, which matches
     * its ByteSerial id, and only differing fields appear. Example: statusId 5 against 6 gives a
     * line break, then "1. statusId A:5 B:6". Equal models give an empty string.
     */
    public static String getDiff(final DirectorySyncTokenModel directorySyncTokenModelA, final DirectorySyncTokenModel  directorySyncTokenModelB) {
        int i = 0;
        StringBuilder sb = new StringBuilder();

        appendDiff(++i, sb, directorySyncTokenModelA.getStatusId(), directorySyncTokenModelB.getStatusId(), "statusId");
        appendDiff(++i, sb, directorySyncTokenModelA.getSyncType(), directorySyncTokenModelB.getSyncType(), "syncType");
        appendDiff(++i, sb, directorySyncTokenModelA.getLastCount(), directorySyncTokenModelB.getLastCount(), "lastCount");
        appendDiff(++i, sb, directorySyncTokenModelA.getFirstCount(), directorySyncTokenModelB.getFirstCount(), "firstCount");
        appendDiff(++i, sb, directorySyncTokenModelA.getPostedCount(), directorySyncTokenModelB.getPostedCount(), "postedCount");
        appendDiff(++i, sb, directorySyncTokenModelA.getSyncTokenId(), directorySyncTokenModelB.getSyncTokenId(), "syncTokenId");
        appendDiff(++i, sb, directorySyncTokenModelA.getCollationId(), directorySyncTokenModelB.getCollationId(), "collationId");
        appendDiff(++i, sb, directorySyncTokenModelA.getDomainModel(), directorySyncTokenModelB.getDomainModel(), "domainModel");
        appendDiff(++i, sb, directorySyncTokenModelA.getTempOpsModel(), directorySyncTokenModelB.getTempOpsModel(), "tempOpsModel");
        appendDiff(++i, sb, directorySyncTokenModelA.getCoreOpsModel(), directorySyncTokenModelB.getCoreOpsModel(), "coreOpsModel");
        appendDiff(++i, sb, directorySyncTokenModelA.getProdOpsModel(), directorySyncTokenModelB.getProdOpsModel(), "prodOpsModel");
        appendDiff(++i, sb, directorySyncTokenModelA.getReceivedCount(), directorySyncTokenModelB.getReceivedCount(), "receivedCount");
        appendDiff(++i, sb, directorySyncTokenModelA.getAcknowledgedAt(), directorySyncTokenModelB.getAcknowledgedAt(), "acknowledgedAt");
        appendDiff(++i, sb, directorySyncTokenModelA.getSyncRequestedAt(), directorySyncTokenModelB.getSyncRequestedAt(), "syncRequestedAt");
        appendDiff(++i, sb, directorySyncTokenModelA.getEventOpsDetails(), directorySyncTokenModelB.getEventOpsDetails(), "eventOpsDetails");
        appendDiff(++i, sb, directorySyncTokenModelA.getDetailedEventOps(), directorySyncTokenModelB.getDetailedEventOps(), "detailedEventOps");
        appendDiff(++i, sb, directorySyncTokenModelA.getPreProcessedCount(), directorySyncTokenModelB.getPreProcessedCount(), "preProcessedCount");
        appendDiff(++i, sb, directorySyncTokenModelA.getProductOpsEndedAt(), directorySyncTokenModelB.getProductOpsEndedAt(), "productOpsEndedAt");
        appendDiff(++i, sb, directorySyncTokenModelA.getSummarizedIdpFileIoModel(), directorySyncTokenModelB.getSummarizedIdpFileIoModel(), "summarizedIdpFileIoModel");
        appendDiff(++i, sb, directorySyncTokenModelA.getDataReceivingCompletedAt(), directorySyncTokenModelB.getDataReceivingCompletedAt(), "dataReceivingCompletedAt");
        appendDiff(++i, sb, directorySyncTokenModelA.getTempInsertionCompletedAt(), directorySyncTokenModelB.getTempInsertionCompletedAt(), "tempInsertionCompletedAt");
        appendDiff(++i, sb, directorySyncTokenModelA.getCoreSyncEngineOpsEndedAt(), directorySyncTokenModelB.getCoreSyncEngineOpsEndedAt(), "coreSyncEngineOpsEndedAt");
        appendDiff(++i, sb, directorySyncTokenModelA.getCoreSyncEngineOpsStartedAt(), directorySyncTokenModelB.getCoreSyncEngineOpsStartedAt(), "coreSyncEngineOpsStartedAt");

        return sb.toString();
    }

    private static void appendDiff(int i, StringBuilder sb, Object objA, Object objB, String diffKey) {
        // Objects.equals treats two nulls as equal and a null against a value as a difference.
        if (!Objects.equals(objA, objB)) {
            sb.append(System.lineSeparator()).append(i).append(". ").append(diffKey).
                    append(" A:").append(objA).append(" B:").append(objB);
        }
    }

    public boolean serializeNulls() {
        return false;
    }

    private DirectorySyncTokenModel updateDirectorySyncDetails() throws Exception {
        // A model is passed to DirectorySequenceAsynchImpl only when it has a sync token id and
        // its statusId is null or above 911. Otherwise, and when that call returns null, the model
        // is merged with itself, which flags its new entries as serialized and runs setFrom on its
        // own sub-models.
        if (this.syncTokenId != null && (this.statusId == null || this.statusId > 911)) {
            DirectorySyncTokenModel updatedSyncTokenModel = DirectorySequenceAsynchImpl.updateDirectorySyncDetails(this.syncTokenId, null, null, "VALUE", this, true, false);
            if(updatedSyncTokenModel == null) {
                //could not update in db, so counts are updated in memory
                mergeOrIncrementCounts(this);
                return this;
            }
            return updatedSyncTokenModel;
        }else {
            // Models without a token id, or with a statusId of 911 or less, are updated only in
            // memory.
            mergeOrIncrementCounts(this);
            return this;
        }
    }


    //Start...Default values == Start
    private static Integer getDefaultStatusId() {
        // Each default is null. The Builder constructor, not these methods, supplies the empty
        // sub-models and the empty file list.
        return null;
    }

    private static Integer getDefaultSyncType() {
        return null;
    }

    private static Integer getDefaultLastCount() {
        return null;
    }

    private static Integer getDefaultFirstCount() {
        return null;
    }

    private static Integer getDefaultPostedCount() {
        return null;
    }

    private static Long getDefaultSyncTokenId() {
        return null;
    }

    private static Long getDefaultCollationId() {
        return null;
    }

    private static DomainModel getDefaultDomainModel() {
        return null;
    }

    private static DbPhaseOpsModel getDefaultTempOpsModel() {
        return null;
    }

    private static DbPhaseOpsModel getDefaultCoreOpsModel() {
        return null;
    }

    private static DbPhaseOpsModel getDefaultProdOpsModel() {
        return null;
    }

    private static Integer getDefaultReceivedCount() {
        return null;
    }

    private static Long getDefaultAcknowledgedAt() {
        return null;
    }

    private static Long getDefaultSyncRequestedAt() {
        return null;
    }

    private static DbPhaseOpsModel getDefaultEventOpsDetails() {
        return null;
    }

    private static List<DetailedEventOpsModel> getDefaultDetailedEventOps() {
        return null;
    }

    private static List<DetailedIdpFileIoModel> getDefaultDetailedIdpFileIoModels() {
        return null;
    }

    private static Integer getDefaultPreProcessedCount() {
        return null;
    }

    private static Long getDefaultProductOpsEndedAt() {
        return null;
    }

    private static SummarizedIdpFileIoModel getDefaultSummarizedIdpFileIoModel() {
        return null;
    }

    private static Long getDefaultDataReceivingCompletedAt() {
        return null;
    }

    private static Long getDefaultTempInsertionCompletedAt() {
        return null;
    }

    private static Long getDefaultCoreSyncEngineOpsEndedAt() {
        return null;
    }

    private static Long getDefaultCoreSyncEngineOpsStartedAt() {
        return null;
    }
    //End...Default values == End
}
