/*
 * Immutable batch descriptor for a pre-sync task: the resource type, a data path, first and last
 * batch flags, a posting time and an optional JSON array of directory data. Instances come from a
 * Builder, either fresh from newBuilder with defaults or as a copy via toBuilder, and the
 * constructor reads the builder's private getters. The first five fields carry ByteSerial ids 1 to
 * 5, and toString renders the toJson form as pretty JSON.
 */
package com.me.idps.core.queue.adasynch;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.idps.core.util.IdpsUtil;

import org.json.simple.JSONArray;

public final class PreSyncTaskModel implements ByteAble {

  @ByteSerial(id = 1)
  private final int resType;
  @ByteSerial(id = 2)
  private final String dataPath;
  @ByteSerial(id = 3)
  private final boolean isLastList;
  @ByteSerial(id = 4)
  private final boolean isFirstList;
  @ByteSerial(id = 5)
  private final long currentBatchPostedAt;
  /**
   * Has no ByteSerial id, unlike the five fields above.
   */
  private final JSONArray directoryData;

  private PreSyncTaskModel(Builder builder) {
    // A null builder only arrives from the no-argument constructor. Every field then takes its
    // default, so resType and currentBatchPostedAt are -1, both flags are false and the rest are
    // null.
    final boolean isNull = builder == null;
    this.resType = !isNull ? builder.getResType() : getDefaultResType();
    this.dataPath = !isNull ? builder.getDataPath() : getDefaultDataPath();
    this.isLastList = !isNull ? builder.isLastList() : getDefaultLastList();
    this.isFirstList = !isNull ? builder.isFirstList() : getDefaultFirstList();
    this.currentBatchPostedAt = !isNull ? builder.getCurrentBatchPostedAt() : getDefaultCurrentBatchPostedAt();
    this.directoryData = !isNull ? builder.getDirectoryData() : getDefaultDirectoryData();
  }

  /**
   * Yields an instance with all defaults by sending null through the builder constructor.
   */
  private PreSyncTaskModel() {
    this(null);
  }

  public static Builder newBuilder() {
    return new Builder(null);
  }

  public Builder toBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private int resType;
    private String dataPath;
    private boolean isLastList;
    private boolean isFirstList;
    private long currentBatchPostedAt;
    private JSONArray directoryData;

    /**
     * With a source, each field is copied, but directoryData is the same JSONArray reference, so
     * changing that array through either object is seen by both. Without a source, the defaults
     * apply, matching the model's null-builder branch.
     */
    private Builder(PreSyncTaskModel preSyncTaskModel) {
      final boolean isNull = preSyncTaskModel == null;

      this.resType = !isNull ? preSyncTaskModel.getResType() : getDefaultResType();
      this.dataPath = !isNull ? preSyncTaskModel.getDataPath() : getDefaultDataPath();
      this.isLastList = !isNull ? preSyncTaskModel.isLastList() : getDefaultLastList();
      this.isFirstList = !isNull ? preSyncTaskModel.isFirstList() : getDefaultFirstList();
      this.currentBatchPostedAt = !isNull ? preSyncTaskModel.getCurrentBatchPostedAt() : getDefaultCurrentBatchPostedAt();
      this.directoryData = !isNull ? preSyncTaskModel.getDirectoryData() : getDefaultDirectoryData();
    }

    /**
     * These private getters are read only by the model's constructor, keeping the builder's state
     * write-only from outside.
     */
    private int getResType() {
      return resType;
    }

    public Builder setResType(int resType) {
      this.resType = resType;
      return this;
    }

    private String getDataPath() {
      return dataPath;
    }

    public Builder setDataPath(String dataPath) {
      this.dataPath = dataPath;
      return this;
    }

    private boolean isLastList() {
      return isLastList;
    }

    public Builder setLastList(boolean isLastList) {
      this.isLastList = isLastList;
      return this;
    }

    private boolean isFirstList() {
      return isFirstList;
    }

    public Builder setFirstList(boolean isFirstList) {
      this.isFirstList = isFirstList;
      return this;
    }

    private long getCurrentBatchPostedAt() {
      return currentBatchPostedAt;
    }

    public Builder setCurrentBatchPostedAt(long currentBatchPostedAt) {
      this.currentBatchPostedAt = currentBatchPostedAt;
      return this;
    }

    private JSONArray getDirectoryData() {
      return directoryData;
    }

    public Builder setDirectoryData(JSONArray directoryData) {
      this.directoryData = directoryData;
      return this;
    }

    public PreSyncTaskModel build() {
      return new PreSyncTaskModel(this);
    }
  }

  public int getResType() {
    return resType;
  }

  public String getDataPath() {
    return dataPath;
  }

  public boolean isLastList() {
    return isLastList;
  }

  public boolean isFirstList() {
    return isFirstList;
  }

  public long getCurrentBatchPostedAt() {
    return currentBatchPostedAt;
  }

  public JSONArray getDirectoryData() {
    return directoryData;
  }

  @Override
  public String toString() {
    return IdpsUtil.getPrettyJSON(toJson());
  }

  /**
   * A resType of -1 is the default for a builder that never called setResType.
   */
  private static int getDefaultResType() {
    return -1;
  }

  private static String getDefaultDataPath() {
    return null;
  }

  private static boolean getDefaultLastList() {
    return false;
  }

  private static boolean getDefaultFirstList() {
    return false;
  }

  /**
   * -1 likewise marks a posting time that was never set. Both flags default to false, so a fresh
   * batch is neither first nor last until set.
   */
  private static long getDefaultCurrentBatchPostedAt() {
    return -1;
  }

  private static JSONArray getDefaultDirectoryData() {
    return null;
  }
}
