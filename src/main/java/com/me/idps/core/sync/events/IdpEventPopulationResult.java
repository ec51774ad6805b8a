/*
 * Carries the outcome of populating events: an event ID, the number populated, a domain ID, a
 * collation ID and the event type. All fields are final and set once by the constructor. Only code
 * in the same package can start a builder through newBuilder; its setters chain, and build copies
 * the builder's current values into a new result. Unset values take the defaults, which are null
 * for the IDs and type and 0 for the count.
 */
package com.me.idps.core.sync.events;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.idps.core.util.IdpsUtil;

public final class IdpEventPopulationResult implements ByteAble {

    /**
     * The five fields carry ByteSerial ids 1 to 5 in declaration order, and toString renders them
     * through the inherited toJson.
     */
    @ByteSerial(id = 1) private final Long eventId;
    @ByteSerial(id = 2) private final int eventsPopulated;
    @ByteSerial(id = 3) private final Long dmDomainID;
    @ByteSerial(id = 4) private final Long collationID;
    @ByteSerial(id = 5) private final IdpEventConstants eventType;

    /**
     * Every final field is assigned exactly once here. The null branch mirrors a fresh builder's
     * defaults, though build always passes a builder.
     */
    private IdpEventPopulationResult(Builder builder) {
        boolean isNull = builder == null;
        eventId = !isNull ? builder.getEventId() : getDefaultEventId();
        eventsPopulated = !isNull ? builder.getEventsPopulated() : getDefaultEventsPopulated();
        dmDomainID = !isNull ? builder.getDmDomainID() : getDefaultDmDomainID();
        collationID = !isNull ? builder.getCollationID() : getDefaultCollationID();
        eventType = !isNull ? builder.getEventType() : getDefaultEventType();
    }

    /**
     * Package-private, so results are created only from inside the events package.
     */
    static Builder newBuilder() {
        return new Builder(null);
    }

    /**
     * Private, so a builder can be seeded from an existing result only inside this class. It
     * copies all five fields.
     */
    private Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Long eventId;
        private int eventsPopulated;
        private Long dmDomainID;
        private Long collationID;
        private IdpEventConstants eventType;

        /**
         * Copies from the given result or, for null, takes the defaults. For example,
         * setEventsPopulated(3).build() on a new builder yields a count of 3 with null IDs and a
         * null type.
         */
        private Builder(IdpEventPopulationResult idpEventPopulationResult) {
            boolean isNull = idpEventPopulationResult == null;
            eventId = !isNull ? idpEventPopulationResult.getEventId() : getDefaultEventId();
            eventsPopulated = !isNull ? idpEventPopulationResult.getEventsPopulated() : getDefaultEventsPopulated();
            dmDomainID = !isNull ? idpEventPopulationResult.getDmDomainID() : getDefaultDmDomainID();
            collationID = !isNull ? idpEventPopulationResult.getCollationID() : getDefaultCollationID();
            eventType = !isNull ? idpEventPopulationResult.getEventType() : getDefaultEventType();
        }

        private Long getEventId() {
            return eventId;
        }

        public Builder setEventId(Long eventId) {
            this.eventId = eventId;
            return this;
        }

        private int getEventsPopulated() {
            return eventsPopulated;
        }

        public Builder setEventsPopulated(int eventsPopulated) {
            this.eventsPopulated = eventsPopulated;
            return this;
        }

        private Long getDmDomainID() {
            return dmDomainID;
        }

        public Builder setDmDomainID(Long dmDomainID) {
            this.dmDomainID = dmDomainID;
            return this;
        }

        private Long getCollationID() {
            return collationID;
        }

        public Builder setCollationID(Long collationID) {
            this.collationID = collationID;
            return this;
        }

        private IdpEventConstants getEventType() {
            return eventType;
        }

        public Builder setEventType(IdpEventConstants eventType) {
            this.eventType = eventType;
            return this;
        }

        /**
         * Each call makes a new result from the current values, so one builder can produce several
         * results as its setters are applied.
         */
        public IdpEventPopulationResult build() {
            return new IdpEventPopulationResult(this);
        }

    }

    public Long getEventId() {
        return eventId;
    }

    public int getEventsPopulated() {
        return eventsPopulated;
    }

    public Long getDmDomainID() {
        return dmDomainID;
    }

    public Long getCollationID() {
        return collationID;
    }

    public IdpEventConstants getEventType() {
        return eventType;
    }

    private static Long getDefaultEventId(){
        return null; //default value
    }

    private static int getDefaultEventsPopulated(){
        return 0; //default value
    }

    private static Long getDefaultDmDomainID(){
       return null; //default value
    }

    private static Long getDefaultCollationID(){
        return null; //default value
    }

    private static IdpEventConstants getDefaultEventType(){
       return null; //default value
    }

    @Override
    public String toString() {
        // Pretty-prints toJson; this class does not override toJson, so the inherited form is
        // used.
        return IdpsUtil.getPrettyJSON(toJson());
    }

}
