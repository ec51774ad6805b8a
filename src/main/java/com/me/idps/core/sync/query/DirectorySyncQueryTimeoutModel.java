/*
 * Holds a set of per-query timeout entries for one domain id, keyed by query id. The Builder
 * collects entries in a TreeMap, so a repeated id replaces the earlier entry, and build emits the
 * list in ascending id order. That list is the serialized form. The model then rebuilds its own
 * id-to-entry map from the list in handlePostInitialization, and getSyncQueryConst reads that map.
 */
package com.me.idps.core.sync.query;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.idps.core.IDPSlogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

public final class DirectorySyncQueryTimeoutModel implements ByteAble
{
    /**
     * @return the Builder
     */
    public static Builder newBuilder(Long domainId)
    {
        // Starts from the defaults, a domain id of -1 and no entries, then applies the given
        // domain id, which may be null.
        return new Builder(null).setDomainId(domainId);
    }

    /**
     * @return the Builder
     */
    public Builder toBuilder()
    {
        return new Builder(this);
    }

    public static final class Builder
    {
        private Long domainId;
        private final Map<Integer, DirectorySyncQueryConstModel> syncQueryTimeoutData;
        private List<DirectorySyncQueryConstModel> ldsqcm;

        /**
         * Copying from an existing model turns its list back into a map and skips null elements;
         * with no list the map simply starts empty.
         */
        private Builder(DirectorySyncQueryTimeoutModel dsqtm)
        {
            boolean isNotNull = dsqtm != null;
            this.domainId = isNotNull ? dsqtm.getDomainId() : getDefaultDomainId();
            List syncQueryTimeoutList = isNotNull ? dsqtm.getSyncQueryTimeoutData() : getDefaultSyncQueryTimeoutData();
            syncQueryTimeoutData = new TreeMap();
            if (syncQueryTimeoutList != null)
            {
                Iterator iterator = syncQueryTimeoutList.iterator();
                do
                {
                    if (!iterator.hasNext())
                    {
                        break;
                    }
                    DirectorySyncQueryConstModel dsqcm = (DirectorySyncQueryConstModel) iterator.next();
                    if (dsqcm != null)
                    {
                        syncQueryTimeoutData.put(dsqcm.getQueryId(), dsqcm);
                    }
                }
                while (true);
            }
        }

        private Long getDomainId()
        {
            return domainId;
        }

        public Builder setDomainId(Long domainId)
        {
            this.domainId = domainId;
            return this;
        }

        private List<DirectorySyncQueryConstModel> getLdsqcm()
        {
            return ldsqcm;
        }

        /**
         * dsqcm must not be null, because its id is read first. Adding ids 2003, 1 and 2003 logs
         * one warning on the third call and keeps only the second 2003 entry.
         */
        public Builder addSyncQueryTimeoutData(DirectorySyncQueryConstModel dsqcm)
        {
            if (syncQueryTimeoutData.containsKey(dsqcm.getQueryId()))
            {
                IDPSlogger.SYNC.log(Level.WARNING, "Already data exists:  {0} and {1}",
                        new Object[] {syncQueryTimeoutData.get(dsqcm.getQueryId()), dsqcm});
            }
            syncQueryTimeoutData.put(dsqcm.getQueryId(), dsqcm);
            return this;
        }

        /**
         * The loop's update clause adds each entry after the body has fetched its key, so the list
         * follows TreeMap key order. For the example above the list is [entry 1, entry 2003]. A
         * fresh list is made on each call, so models built earlier keep their own list.
         */
        public DirectorySyncQueryTimeoutModel build()
        {
            ldsqcm = new ArrayList();
            Integer key;
            for (Iterator iterator = syncQueryTimeoutData.keySet().iterator(); iterator.hasNext(); ldsqcm
                    .add(syncQueryTimeoutData.get(key)))
            {
                key = (Integer) iterator.next();
            }

            return new DirectorySyncQueryTimeoutModel(this);
        }
    }

    @ByteSerial(id = 1)
    private final Long domainId;

    @ByteSerial(id = 2)
    private final List<DirectorySyncQueryConstModel> syncQueryTimeoutData;

    /**
     * Carries no ByteSerial id. It is derived from syncQueryTimeoutData by
     * handlePostInitialization and stays null when that list is null.
     */
    private Map<Integer, DirectorySyncQueryConstModel> timeoutData;

    /**
     * With a null Builder the domain id is -1 and the list is null.
     */
    private DirectorySyncQueryTimeoutModel()
    {
        this(null);
    }

    private DirectorySyncQueryTimeoutModel(Builder builder)
    {
        boolean isNull = builder == null;
        domainId = !isNull ? builder.getDomainId() : getDefaultDomainId();
        syncQueryTimeoutData = !isNull ? builder.getLdsqcm() : getDefaultSyncQueryTimeoutData();
        handlePostInitialization();
    }

    /**
     * Rebuilds the map from scratch each time it runs, skips null elements, and always returns
     * true.
     */
    public boolean handlePostInitialization()
    {
        if (syncQueryTimeoutData != null)
        {
            timeoutData = new TreeMap<Integer, DirectorySyncQueryConstModel>();
            Iterator iterator = syncQueryTimeoutData.iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                DirectorySyncQueryConstModel qcm = (DirectorySyncQueryConstModel) iterator.next();
                if (qcm != null)
                {
                    timeoutData.put(qcm.getQueryId(), qcm);
                }
            }
            while (true);
        }
        return true;
    }

    public Long getDomainId()
    {
        return domainId;
    }

    public List<DirectorySyncQueryConstModel> getSyncQueryTimeoutData()
    {
        return syncQueryTimeoutData;
    }

    /**
     * Boxes the id for the map lookup and returns null when no entry has that id.
     */
    public DirectorySyncQueryConstModel getSyncQueryConst(int queryId)
    {
        return timeoutData.get(Integer.valueOf(queryId));
    }

    @Override
    public String toString()
    {
        // For domain 5 with one default entry this gives TimeoutModel(5, [QueryConst(-1, 0)]).
        return String.format("TimeoutModel(%s, %s)", new Object[] {this.domainId, this.syncQueryTimeoutData});
    }

    private static Long getDefaultDomainId()
    {
        return Long.valueOf(-1L);
    }

    private static List<DirectorySyncQueryConstModel> getDefaultSyncQueryTimeoutData()
    {
        return null;
    }

}
