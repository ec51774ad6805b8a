/*
 * Records one file operation: its type, data file path, size, and start and end times, with the
 * duration kept by DetailedOpsModel. A builder from newBuilder() or toBuilder() collects the
 * fields. build() derives the duration as end minus start before constructing, and the no-arg
 * constructor leaves all three at 0, so every instance's duration equals end minus start. toJson
 * adds the five file fields to the parent's JSON, and toString pretty-prints that result.
 */
package com.me.idps.core.model;

import com.me.dmj.core.util.DmjUtil;

import org.json.JSONObject;

public final class DetailedIdpFileIoModel extends DetailedOpsModel {

    /**
     * Values for fileOpType; the default of -1 matches none of them, so an unset type stays
     * distinguishable from all three.
     */
    public static final byte WRITE = 1;

    public static final byte READ = 2;

    public static final byte DELETE = 3;

    private final long fileSize;

    private final long fileOpEnd;

    /**
     * 1 -> Write, 2-> Read, 3-> Delete
     */
    private final byte fileOpType;

    private final long fileOpStart;

    private final String dataFilePath;

    private DetailedIdpFileIoModel(Builder builder) {
        super(builder);
        this.fileSize = (builder == null ? getDefaultFileSize() : builder.getFileSize());
        this.fileOpEnd = (builder == null ? getDefaultFileOpEnd() : builder.getFileOpEnd());
        this.fileOpType = (builder == null ? getDefaultFileOpType() : builder.getFileOpType());
        this.fileOpStart = (builder == null ? getDefaultFileOpStart() : builder.getFileOpStart());
        this.dataFilePath = (builder == null ? getDefaultDataFilePath() : builder.getDataFilePath());
    }

    /**
     * Leaves every field at its default: 0 for the size and both times, -1 for the type and null
     * for the path.
     */
    private DetailedIdpFileIoModel() {
        this(null);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends DetailedOpsModel.Builder {

        private long fileSize;

        private long fileOpEnd;

        private byte fileOpType;

        private long fileOpStart;

        private String dataFilePath;

        /**
         * Seeds every field from an existing instance, including the duration through super,
         * although build() recomputes that duration.
         */
        private Builder(DetailedIdpFileIoModel detailedIdpFileIoModel) {
            super(detailedIdpFileIoModel);
            this.fileSize = (detailedIdpFileIoModel == null ? getDefaultFileSize() : detailedIdpFileIoModel.getFileSize());
            this.fileOpEnd = (detailedIdpFileIoModel == null ? getDefaultFileOpEnd() : detailedIdpFileIoModel.getFileOpEnd());
            this.fileOpType = (detailedIdpFileIoModel == null ? getDefaultFileOpType() : detailedIdpFileIoModel.getFileOpType());
            this.fileOpStart = (detailedIdpFileIoModel == null ? getDefaultFileOpStart() : detailedIdpFileIoModel.getFileOpStart());
            this.dataFilePath = (detailedIdpFileIoModel == null ? getDefaultDataFilePath() : detailedIdpFileIoModel.getDataFilePath());
        }

        private long getFileSize() {
            return this.fileSize;
        }

        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        private long getFileOpEnd() {
            return this.fileOpEnd;
        }

        public Builder setFileOpEnd(long fileOpEnd) {
            this.fileOpEnd = fileOpEnd;
            return this;
        }

        private byte getFileOpType() {
            return this.fileOpType;
        }

        public Builder setFileOpType(byte fileOpType) {
            this.fileOpType = fileOpType;
            return this;
        }

        private long getFileOpStart() {
            return this.fileOpStart;
        }

        public Builder setFileOpStart(long fileOpStart) {
            this.fileOpStart = fileOpStart;
            return this;
        }

        private String getDataFilePath() {
            return this.dataFilePath;
        }

        public Builder setDataFilePath(String dataFilePath) {
            this.dataFilePath = dataFilePath;
            return this;
        }

        public DetailedIdpFileIoModel build() {
            // Any value given to setDuration is overwritten here. Example: start 1000 and end 1250
            // give a duration of 250. If only the start is set to 1000, the end stays 0 and the
            // duration becomes -1000.
            setDuration((this.fileOpEnd - this.fileOpStart));
            return new DetailedIdpFileIoModel(this);
        }

    }

    public long getFileSize() {
        return this.fileSize;
    }

    public long getFileOpEnd() {
        return this.fileOpEnd;
    }

    public byte getFileOpType() {
        return this.fileOpType;
    }

    public long getFileOpStart() {
        return this.fileOpStart;
    }

    public String getDataFilePath() {
        return this.dataFilePath;
    }

    private static long getDefaultFileSize() {
        return 0L;
    }

    private static long getDefaultFileOpEnd() {
        return 0L;
    }

    private static byte getDefaultFileOpType() {
        return -1;
    }

    private static long getDefaultFileOpStart() {
        return 0L;
    }

    private static String getDefaultDataFilePath() {
        return null;
    }

    /**
     * Starts from the object returned by super.toJson() and adds the five file fields under their
     * field names, so toString shows them next to whatever the parent writes.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        safeAddToJson(jsonObject, "fileSize", this.fileSize);
        safeAddToJson(jsonObject, "fileOpEnd", this.fileOpEnd);
        safeAddToJson(jsonObject, "fileOpType", this.fileOpType);
        safeAddToJson(jsonObject, "fileOpStart", this.fileOpStart);
        safeAddToJson(jsonObject, "dataFilePath", this.dataFilePath);
        return jsonObject;
    }

    @Override
    public String toString() {
        return DmjUtil.getPrettyJSON(toJson());
    }

    public boolean serializeNulls() {
        return false;
    }

}
