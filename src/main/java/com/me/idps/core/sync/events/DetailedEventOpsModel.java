/*
 * Accumulates totals for one event kind. Callers in the same package add durations and counts to
 * running sums and set the event constant, and each call returns this for chaining. toJson extends
 * the inherited JSON form with a readable duration string, and toString pretty-prints that JSON.
 */
package com.me.idps.core.sync.events;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;

import org.json.JSONObject;

public final class
DetailedEventOpsModel implements ByteAble {

    @ByteSerial(id = 1)
    private long duration = 0;
    @ByteSerial(id = 2)
    private int eventCount = 0;
    @ByteSerial(id = 3)
    private IdpEventConstants idpEventConstant = null;

    public long getDuration() {
        return duration;
    }

    DetailedEventOpsModel addDuration(long duration) {
        // Adds rather than replaces, so addDuration(1500) followed by addDuration(500) leaves
        // 2000.
        this.duration += duration;
        return this;
    }

    public int getEventCount() {
        return eventCount;
    }

    DetailedEventOpsModel addEventCount(int eventCount) {
        this.eventCount += eventCount;
        return this;
    }

    public IdpEventConstants getIdpEventConstant() {
        return idpEventConstant;
    }

    DetailedEventOpsModel setIdpEventConstant(IdpEventConstants idpEventConstant) {
        this.idpEventConstant = idpEventConstant;
        return this;
    }

    public boolean serializeNulls() {
        return false;
    }

    @Override
    public JSONObject toJson() {
        JSONObject toJson = ByteAble.super.toJson();
        // This is added on top of the inherited JSON, so readers get both the millisecond count
        // under duration and its formatted form.
        safeAddToJson(toJson, "durationStr", DmjUtil.formatDurationMS(duration));
        return toJson;
    }

    @Override
    public String toString() {
        return DmjUtil.getPrettyJSON(toJson());
    }
}
