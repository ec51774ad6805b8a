/*
 * Accumulates file I/O records into totals for read, write and delete: a count, a summed size and
 * a summed duration for each. addDetailedIdpFileIoModels sends every record by its op type through
 * chained adders, and setFrom overwrites all totals from another summary. The nine numeric fields
 * carry @ByteSerial ids, but the three duration strings carry none. Those strings are rebuilt from
 * the duration totals only by handlePostInitialization, which toJson, toString and setFrom call,
 * so after new records are added the strings are stale until one of those runs. equals and
 * hashCode look at the nine numeric fields alone.
 */
package com.me.idps.core.model;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;

import java.util.List;

import org.json.JSONObject;

public final class SummarizedIdpFileIoModel implements ByteAble
{
    /**
     * Record counts per op type, each raised by one per matching record; as ints they wrap to
     * negative past Integer.MAX_VALUE, while the sizes and durations below are longs.
     */
    @ByteSerial(id = 1)
    private int filesReadCount;
    @ByteSerial(id = 2)
    private int filesWrittenCount;
    @ByteSerial(id = 3)
    private int filesDeletedCount;
    
    /**
     * Sums of getFileSize over the matching records, one per op type.
     */
    @ByteSerial(id = 4)
    private long totalFilesReadSize;
    @ByteSerial(id = 5)
    private long totalFilesWrittenSize;
    @ByteSerial(id = 6)
    private long totalFilesDeletedSize;
    
    /**
     * Sums of getDuration over the matching records, one per op type; these feed the three strings
     * below.
     */
    @ByteSerial(id = 7)
    private long totalFilesReadDuration;
    @ByteSerial(id = 8)
    private long totalFilesWriteDuration;
    @ByteSerial(id = 9)
    private long totalFilesDeletedDuration;
    
    private String totalFilesReadDurationStr;
    private String totalFilesWriteDurationStr;
    private String totalFilesDeleteDurationStr;
    
    /**
     * Package-private; every total starts at zero and every duration string at null.
     */
    SummarizedIdpFileIoModel()
    {
    }

    /**
     * Adds every record to the matching totals and returns this for chaining. Null entries are
     * skipped, and op types other than WRITE, READ or DELETE are ignored. Example: two reads of 100 and 300
     * bytes taking 5 and 7 ms add 2 to filesReadCount, 400 to totalFilesReadSize and 12 to
     * totalFilesReadDuration.
     */
    public SummarizedIdpFileIoModel addDetailedIdpFileIoModels(final List<DetailedIdpFileIoModel> detailedIdpFileIoModels)
    {
        // A null list throws NullPointerException here before any total changes, and an empty list
        // leaves this object unchanged.
        for(DetailedIdpFileIoModel detailedIdpFileIoModel : detailedIdpFileIoModels)
        {
            if(detailedIdpFileIoModel != null)
            {
                final byte opType = detailedIdpFileIoModel.getFileOpType();
                
                switch(opType)
                {
                    case DetailedIdpFileIoModel.READ:
                    {
                        this.addFilesReadCount(1)
                            .addTotalFilesReadSize(detailedIdpFileIoModel.getFileSize())
                            .addTotalFilesReadDuration(detailedIdpFileIoModel.getDuration());
                        
                        break;
                    }
                    case DetailedIdpFileIoModel.WRITE:
                    {
                        this.addFilesWrittenCount(1)
                            .addTotalFilesWrittenSize(detailedIdpFileIoModel.getFileSize())
                            .addTotalFilesWriteDuration(detailedIdpFileIoModel.getDuration());
                        
                        break;
                    }
                    case DetailedIdpFileIoModel.DELETE:
                    {
                        this.addFilesDeletedCount(1)
                            .addTotalFilesDeletedSize(detailedIdpFileIoModel.getFileSize())
                            .addTotalFilesDeletedDuration(detailedIdpFileIoModel.getDuration());
                        
                        break;
                    }
                }
            }
        }
        
        // Returns the same instance; the duration strings are not refreshed here, so they may now
        // lag behind the totals.
        return this;
    }
    
    /**
     * Overwrites all three duration strings from the current duration totals via
     * DmjUtil.formatDurationMS and always returns true, so repeated calls are harmless.
     */
    public boolean handlePostInitialization()
    {
        this.totalFilesReadDurationStr = DmjUtil.formatDurationMS(this.totalFilesReadDuration);
        this.totalFilesWriteDurationStr = DmjUtil.formatDurationMS(this.totalFilesWriteDuration);
        this.totalFilesDeleteDurationStr = DmjUtil.formatDurationMS(this.totalFilesDeletedDuration);
        
        return true;
    }
    
    public boolean serializeNulls()
    {
        return false;
    }
    
    @Override
    public JSONObject toJson()
    {
        // Refreshes the strings first so the JSON shows durations added since the last refresh;
        // this changes the object's state as a side effect.
        this.handlePostInitialization();
        
        // The default ByteAble JSON is built first, then the three strings are added to it under
        // their field names.
        JSONObject tempJson = ByteAble.super.toJson();
        
        safeAddToJson(tempJson, "totalFilesReadDurationStr", this.totalFilesReadDurationStr);
        safeAddToJson(tempJson, "totalFilesWriteDurationStr", this.totalFilesWriteDurationStr);
        safeAddToJson(tempJson, "totalFilesDeleteDurationStr", this.totalFilesDeleteDurationStr);
        
        return tempJson;
    }
    
    @Override
    public String toString()
    {
        // Goes through toJson, so printing the object also refreshes its duration strings.
        return DmjUtil.getPrettyJSON(this.toJson());
    }

    public int getFilesReadCount()
    {
        return this.filesReadCount;
    }
    
    /**
     * The private setters assign rather than add, and are called only from setFrom.
     */
    private void setFilesReadCount(int filesReadCount)
    {
        this.filesReadCount = filesReadCount;
    }
    
    /**
     * The public count adders accept any int, negative included, with no range check, and return
     * this so calls can chain.
     */
    public SummarizedIdpFileIoModel addFilesReadCount(int filesReadCount)
    {
        this.filesReadCount += filesReadCount;
        return this;
    }
    
    public int getFilesWrittenCount()
    {
        return this.filesWrittenCount;
    }
    
    private void setFilesWrittenCount(int filesWrittenCount)
    {
        this.filesWrittenCount = filesWrittenCount;
    }
    
    public SummarizedIdpFileIoModel addFilesWrittenCount(int filesWrittenCount)
    {
        this.filesWrittenCount += filesWrittenCount;
        return this;
    }
    
    public int getFilesDeletedCount()
    {
        return this.filesDeletedCount;
    }
    
    private void setFilesDeletedCount(int filesDeletedCount)
    {
        this.filesDeletedCount = filesDeletedCount;
    }
    
    public SummarizedIdpFileIoModel addFilesDeletedCount(int filesDeletedCount)
    {
        this.filesDeletedCount += filesDeletedCount;
        return this;
    }
    
    public long getTotalFilesReadSize()
    {
        return this.totalFilesReadSize;
    }
    
    private void setTotalFilesReadSize(long totalFilesReadSize)
    {
        this.totalFilesReadSize = totalFilesReadSize;
    }
    
    public long getTotalFilesWrittenSize()
    {
        return this.totalFilesWrittenSize;
    }
    
    private void setTotalFilesWrittenSize(long totalFilesWrittenSize)
    {
        this.totalFilesWrittenSize = totalFilesWrittenSize;
    }
    
    public long getTotalFilesDeletedSize()
    {
        return this.totalFilesDeletedSize;
    }
    
    private void setTotalFilesDeletedSize(long totalFilesDeletedSize)
    {
        this.totalFilesDeletedSize = totalFilesDeletedSize;
    }
    
    public long getTotalFilesReadDuration()
    {
        return this.totalFilesReadDuration;
    }
    
    private void setTotalFilesReadDuration(long totalFilesReadDuration)
    {
        this.totalFilesReadDuration = totalFilesReadDuration;
    }
    
    public long getTotalFilesWriteDuration()
    {
        return this.totalFilesWriteDuration;
    }
    
    private void setTotalFilesWriteDuration(long totalFilesWriteDuration)
    {
        this.totalFilesWriteDuration = totalFilesWriteDuration;
    }
    
    public long getTotalFilesDeletedDuration()
    {
        return this.totalFilesDeletedDuration;
    }
    
    private void setTotalFilesDeletedDuration(long totalFilesDeletedDuration)
    {
        this.totalFilesDeletedDuration = totalFilesDeletedDuration;
    }
    
    public String getTotalFilesReadDurationStr()
    {
        return this.totalFilesReadDurationStr;
    }
    
    public String getTotalFilesWriteDurationStr()
    {
        return this.totalFilesWriteDurationStr;
    }
    
    public String getTotalFilesDeleteDurationStr()
    {
        return this.totalFilesDeleteDurationStr;
    }
    
    /**
     * The private size and duration adders are reached through the chains in
     * addDetailedIdpFileIoModels and return this to allow those chains.
     */
    private SummarizedIdpFileIoModel addTotalFilesReadSize(long totalFilesReadSize)
    {
        this.totalFilesReadSize += totalFilesReadSize;
        return this;
    }
    
    private SummarizedIdpFileIoModel addTotalFilesWrittenSize(long totalFilesWrittenSize)
    {
        this.totalFilesWrittenSize += totalFilesWrittenSize;
        return this;
    }
    
    private SummarizedIdpFileIoModel addTotalFilesDeletedSize(long totalFilesDeletedSize)
    {
        this.totalFilesDeletedSize += totalFilesDeletedSize;
        return this;
    }
    
    private SummarizedIdpFileIoModel addTotalFilesReadDuration(long totalFilesReadDuration)
    {
        this.totalFilesReadDuration += totalFilesReadDuration;
        return this;
    }
    
    private SummarizedIdpFileIoModel addTotalFilesWriteDuration(long totalFilesWriteDuration)
    {
        this.totalFilesWriteDuration += totalFilesWriteDuration;
        return this;
    }
    
    private SummarizedIdpFileIoModel addTotalFilesDeletedDuration(long totalFilesDeletedDuration)
    {
        this.totalFilesDeletedDuration += totalFilesDeletedDuration;
        return this;
    }
    
    /**
     * Replaces all nine totals with those of the argument instead of adding to them, then rebuilds
     * the strings; a null argument leaves this object untouched. Example: with 3 reads here and 1
     * in the argument, filesReadCount ends as 1.
     */
    public void setFrom(SummarizedIdpFileIoModel idpFileIoMetrics)
    {
        if(idpFileIoMetrics != null)
        {
            this.setFilesReadCount(idpFileIoMetrics.getFilesReadCount());
            this.setFilesWrittenCount(idpFileIoMetrics.getFilesWrittenCount());
            this.setFilesDeletedCount(idpFileIoMetrics.getFilesDeletedCount());
            this.setTotalFilesReadSize(idpFileIoMetrics.getTotalFilesReadSize());
            this.setTotalFilesWrittenSize(idpFileIoMetrics.getTotalFilesWrittenSize());
            this.setTotalFilesDeletedSize(idpFileIoMetrics.getTotalFilesDeletedSize());
            this.setTotalFilesReadDuration(idpFileIoMetrics.getTotalFilesReadDuration());
            this.setTotalFilesWriteDuration(idpFileIoMetrics.getTotalFilesWriteDuration());
            this.setTotalFilesDeletedDuration(idpFileIoMetrics.getTotalFilesDeletedDuration());
            
            this.handlePostInitialization();
        }
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        // instanceof is false for null, so equals(null) returns false; the identity check only
        // skips the field comparison.
        if(obj instanceof SummarizedIdpFileIoModel)
        {
            if(obj == this)
            {
                return true;
            }
            
            SummarizedIdpFileIoModel sifm = (SummarizedIdpFileIoModel) obj;
            
            // Compares the same nine fields that hashCode uses, so equal summaries hash alike; the
            // duration strings are ignored, as they derive from the compared durations.
            return this.getFilesReadCount() == sifm.getFilesReadCount()
                &&
                this.getFilesWrittenCount() == sifm.getFilesWrittenCount()
                &&
                this.getFilesDeletedCount() == sifm.getFilesDeletedCount()
                &&
                this.getTotalFilesReadSize() == sifm.getTotalFilesReadSize()
                &&
                this.getTotalFilesWrittenSize() == sifm.getTotalFilesWrittenSize()
                &&
                this.getTotalFilesDeletedSize() == sifm.getTotalFilesDeletedSize()
                &&
                this.getTotalFilesReadDuration() == sifm.getTotalFilesReadDuration()
                &&
                this.getTotalFilesWriteDuration() == sifm.getTotalFilesWriteDuration()
                &&
                this.getTotalFilesDeletedDuration() == sifm.getTotalFilesDeletedDuration()
            ;
        }
        
        return false;
    }
    @Override
    public int hashCode()
    {
        // The nine field values are boxed into an array in the same order as in equals.
        return DmjUtil.getHashCode(false, new Object[]{this.filesReadCount, this.filesWrittenCount, this.filesDeletedCount, this.totalFilesReadSize, this.totalFilesWrittenSize, this.totalFilesDeletedSize, this.totalFilesReadDuration, this.totalFilesWriteDuration, this.totalFilesDeletedDuration});
    }
}
