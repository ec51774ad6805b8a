/*
 * Carries one OAuth state record (plain and encrypted key, nonce, customer, domain, purpose and an
 * optional validation error) and serializes it through the ByteAble byte serializer. Instances
 * come from Builder: build() hands the builder to the OauthState purpose's processState and then
 * writes the serialized result into the OAuthStateKey row whose ID is the builder's stateId, while
 * buildInternal and buildFinal only run the constructor. The constructor fills in missing
 * encrypted forms, adds a resolution message to selected validation errors, and marks a stored
 * state row EXPIRED_USED when an error is present. A state key coming back in a request is
 * decrypted by buildFromEncryptedKeyAndValidate, and processAuthCode later checks authentication
 * and forwards the authorization code to the purpose.
 */
package com.me.idps.core.oauth.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.serialize.Byter;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.oauth.OauthStateGenerator;
import com.me.idps.core.oauth.OauthStatekeyStatus;
import com.me.idps.core.oauth.OauthUrlRequestor;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.IdpsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class State implements ByteAble
{
    /**
     * Serialized form that byteObj builds on first use and caches. It has no ByteSerial id, so it
     * is not itself part of the bytes, and once built it is returned as is.
     */
    private Byter byter;
    @ByteSerial(id=1)
    private String key;
    @ByteSerial(id=2)
    private Long custId;
    @ByteSerial(id=3)
    private Long stateId;
    @ByteSerial(id=4)
    private String nonce;
    @ByteSerial(id=5)
    private Long domainId;
    @ByteSerial(id=6)
    protected long stagedAt;
    @ByteSerial(id=7)
    private Integer domainType;
    /**
     * Holds the state key as "flag:_:encType:_:cipher". The flag is 0 when the purpose accepts
     * unauthenticated callers and 1 otherwise, and decrypt relies on this three-part layout.
     */
    @ByteSerial(id=8)
    private String encryptedKey;
    /**
     * When the constructor computes it, it holds the nonce as "1:_:cipher", encrypted with type 1
     * whatever the purpose's encType is.
     */
    @ByteSerial(id=9)
    private String encryptedNonce;
    @ByteSerial(id=10)
    private OauthState oauthState;
    @Deprecated
    @ByteSerial(id=11)
    private String additionalParams;
    /**
     * Not marked ByteSerial, so it is left out of the serialized bytes and lives only on the
     * in-memory object.
     */
    private DmjAPIException validationErr;
    
    protected State() {
    }

    /**
     * Puts the purpose-dependent flag in front of the output of encrypt, which itself starts with
     * the purpose's encType. For example, a purpose that accepts unauthenticated callers and has
     * encType 3 yields "0:_:3:_:" followed by the cipher text.
     */
    private String createEncryptedState(OauthState oauthState, String key)
    {
        String stateWithVersion = oauthState.isUnAthenticatedAcceptable() ? "0:_:" : "1:_:";
        return stateWithVersion + encrypt(key, "state");
    }

    /**
     * Copies every builder field, or the defaults (all null, with stagedAt -1) when builder is
     * null, and then derives the values that were not supplied. Constructing a State with a
     * validation error has side effects: database reads for the error resolution and a status
     * update on the state row.
     */
    protected State(Builder builder) {
        boolean isNull = builder==null;
        this.key = !isNull ? builder.getKey() : getDefaultKey();
        this.custId = !isNull ? builder.getCustId() : getDefaultCustId();
        this.nonce = !isNull ? builder.getNonce() : getDefaultNonce();
        this.domainId = !isNull ? builder.getDomainId() : getDefaultDomainId();
        this.stagedAt = !isNull ? builder.getStagedAt() : getDefaultStagedAt();
        this.domainType = !isNull ? builder.getDomainType() : getDefaultDomainType();
        this.stateId = !isNull ? builder.getStateId() : getDefaultStateId();
        this.oauthState = !isNull ? builder.getOauthState() : getDefaultOauthState();
        this.encryptedKey = !isNull ? builder.getEncryptedKey() : getDefaultEncryptedKey();
        this.encryptedNonce = !isNull ? builder.getEncryptedNonce() : getDefaultEncryptedNonce();
        this.additionalParams = !isNull ? builder.getAdditionalParams() : getDefaultAdditionalParams();
        this.validationErr = !isNull ? builder.getValidationErr() : getDefaultValidationErr();

        // Only derived when missing, so a builder copied from an existing State keeps the original
        // cipher text and does not re-encrypt. It needs oauthState because encrypt reads its
        // encType.
        if(encryptedKey==null && oauthState!=null && key!=null && !key.isEmpty()) {
            encryptedKey = createEncryptedState(oauthState, key);
        }
        if(encryptedNonce==null && nonce!=null && !nonce.isEmpty()) {
            encryptedNonce = encrypt(nonce, 1, "nonce");
        }
        //for integ oauth, we will form the resolution url
        if(oauthState != null && validationErr != null) {
            DmjApiError dmjApiError = validationErr.getDmjApiError();
            // Only these three errors get a resolution message; any other error passes through
            // unchanged.
            if (dmjApiError != null && (dmjApiError.equals(IdpOauthCoreErr.getInstance().noSuchAccountExists)
                    || dmjApiError.equals(IdpOauthCoreErr.getInstance().oauthStateSessionExpired)
                    || dmjApiError.equals(IdpOauthCoreErr.getInstance().oauthStateValidationFailed))) {
                DmjApiError.Builder dmjApiErrorBuilder = dmjApiError.toBuilder();
                // The domain lookup sits outside the try block, so a failure here leaves the
                // constructor instead of being logged.
                DomainModel domainModel = DMDomainDataHandler.getDmDomainById(domainId);
                String domainName = domainModel.getName();
                String tenantId = domainModel.getTenantId();

                try {
                    IDPSlogger.OAUTH.log(Level.INFO, "getting internal id for stateId:{0}", String.valueOf(stateId));
                    // Follows stateId to its INTERNAL_ID, then to the OAuthInternalAuthGen row
                    // whose VALUE holds a serialized OauthUrlRequestor. The ip and user agent
                    // stored there feed the resolution message.
                    Long internalId = (Long) DBUtil.getValueFromDB("OAuthStateKey",
                            "ID", stateId, "INTERNAL_ID");
                    IDPSlogger.OAUTH.log(Level.INFO, "got internal id:{0} for stateId:{1}",
                            new Object[]{String.valueOf(internalId), String.valueOf(stateId)});
                    Row row = DBUtil.getRowFromDB("OAuthInternalAuthGen", "ID", internalId);
                    ByteArrayInputStream is = (ByteArrayInputStream) row.get("VALUE");
                    OauthUrlRequestor our = ByteAble.deByteObj(is, OauthUrlRequestor.class);
                    IDPSlogger.OAUTH.log(Level.INFO, "got OauthUrlRequestor:{0}", our);
                    String ip = our.getIp();
                    String userAgentStr = our.getUserAgentStr();

                    dmjApiErrorBuilder.setErrorResolution(oauthState.getResolutionMessage(domainType, ip, userAgentStr, custId, domainId, domainName, tenantId, additionalParams, dmjApiError));
                } catch (Exception e) {
                    IDPSlogger.OAUTH.log(Level.SEVERE, "could not generate internal url for resolution", e);
                }

                // The rebuilt error replaces the original inside the same exception object, so
                // anyone holding validationErr sees the resolution.
                dmjApiError = dmjApiErrorBuilder.build();
                validationErr.setDmjApiError(dmjApiError);
            }
        }

        //if the validation has failed and the state exists change it to EXPIRED_USED status
        if(validationErr != null && stateId != null && stateId > 0) {
            // A stateId above zero is taken to mean a stored row exists. Every field is assigned
            // by this point, so passing this gives the updater a complete state. Failures are
            // logged and do not stop construction.
            HashMap<String, Object> updateMap = new HashMap<>();
            updateMap.put("VALIDATED_AT", System.currentTimeMillis());
            updateMap.put("STATUS", OauthStatekeyStatus.EXPIRED_USED.getStatus());
            try {
                OauthStateGenerator.getInstance().updateStateStatus(null, this, stateId, updateMap, null);
            } catch (Exception e) {
                IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Prefixes the cipher text from the product environment API with encType and the separator, so
     * the type travels with the value. Both the jsKey label and the resulting cipher text are
     * written to the INFO log.
     */
    private String encrypt(String value, int encType, String jsKey)
    {
        IDPSlogger.OAUTH.log(Level.INFO, "encrypting value for {0}", jsKey);
        String encryptedVal = encType + ":_:" + IdpsFactoryProvider.getIdpsProdEnvAPI().getEncryptedVal(value, encType);
        IDPSlogger.OAUTH.log(Level.INFO, "encryption value of {0} is {1}", new Object[]{jsKey, encryptedVal});
        return encryptedVal;
    }

    /**
     * Reads the purpose's encType, so oauthState must be non-null when this runs.
     */
    private String encrypt(String value, String jsKey)
    {
        int encType = oauthState.getEncType();
        return encrypt(value, encType, jsKey);
    }

    /**
     * Expects the three-part layout made by createEncryptedState: index 0 is the flag, index 1 the
     * encType and index 2 the cipher, which is replaced in place by the plain text. Outside SAS
     * the stored encType is ignored and fixed type 8 is used. A value with fewer than three parts
     * throws ArrayIndexOutOfBoundsException, and a non-numeric type part throws
     * NumberFormatException.
     */
    private static String[] decrypt(String encryptedVal, String jsKey)
    {
        IDPSlogger.OAUTH.log(Level.INFO, "decrypting {0} for {1}", new Object[]{encryptedVal, jsKey});
        String[] splitVal = encryptedVal.split(":_:");
        int encType = Integer.parseInt(splitVal[1]);
        String actualEncryptedVal = splitVal[2];

        if(!CustomerInfoUtil.isSAS()) {
            splitVal[2] = ApiFactoryProvider.getCryptoAPI().decrypt(actualEncryptedVal, 8);
        }
        else {
            splitVal[2] = ApiFactoryProvider.getCryptoAPI().decrypt(actualEncryptedVal, encType); //same enc type can be used to decrypt nonce / key
        }
        IDPSlogger.OAUTH.log(Level.INFO, "decrypted value of {0}:{1}", new Object[]{jsKey, encryptedVal});
        return splitVal;
    }

    public String getKey()
    {
        return key;
    }

    public Long getCustId() {
        return custId;
    }

    public String getNonce() {
        return nonce;
    }

    public Long getStateId() {
        return stateId;
    }
    
    public Long getDomainId() {
        return domainId;
    }

    public long getStagedAt() {
        return stagedAt;
    }

    public Integer getDomainType()
    {
        return domainType;
    }

    public String getEncryptedKey()
    {
        return encryptedKey;
    }

    public OauthState getOauthState()
    {
        return oauthState;
    }

    public String getEncryptedNonce()
    {
        return encryptedNonce;
    }

    @Deprecated
    public String getAdditionalParams()
    {
        return additionalParams;
    }

    public DmjAPIException getValidationErr() {
        return validationErr;
    }

    /**
     * Starts from the defaults: all fields null, with stagedAt -1.
     */
    public static Builder newBuilder() {return new Builder((State) null);}

    /**
     * Copies every field, including the encrypted forms and the validation error, so building
     * again reuses the existing cipher text.
     */
    public Builder toBuilder() {return new Builder(this);}

    @Override
    public final Byter byteObj() throws IOException {
        if(byter==null) {
            byter = ByteAble.super.byteObj(State.class);
        }
        return byter;
    }
    
    /**
     * Mutable mirror of State's fields. It has no setters for the encrypted key and nonce; these
     * are only carried over from an existing State or builder.
     */
    public static class Builder
    {
    
        private String key;
        private Long custId;
        private String nonce;
        private Long stateId;
        private Long domainId;
        protected long stagedAt;
        private Integer domainType;
        private String encryptedKey;
        private String encryptedNonce;
        private OauthState oauthState;
        @Deprecated
        private String additionalParams;
        private DmjAPIException validationErr;
        
        protected Builder(State state) {
            boolean isNull=state==null;
            this.key=!isNull?state.getKey():getDefaultKey();
            this.nonce=!isNull?state.getNonce():getDefaultNonce();
            this.custId=!isNull?state.getCustId():getDefaultCustId();
            this.stateId=!isNull?state.getStateId():getDefaultStateId();
            this.domainId=!isNull?state.getDomainId():getDefaultDomainId();
            this.stagedAt=!isNull?state.getStagedAt():getDefaultStagedAt();
            this.domainType=!isNull?state.getDomainType():getDefaultDomainType();
            this.oauthState=!isNull?state.getOauthState():getDefaultOauthState();
            this.encryptedKey=!isNull?state.getEncryptedKey():getDefaultEncryptedKey();
            this.encryptedNonce=!isNull?state.getEncryptedNonce():getDefaultEncryptedNonce();
            this.additionalParams=!isNull?state.getAdditionalParams():getDefaultAdditionalParams();
            this.validationErr=!isNull?state.getValidationErr():getDefaultValidationErr();
        }
        
        /**
         * Copy constructor over another builder; a null argument gives the same defaults as
         * newBuilder.
         */
        protected Builder(State.Builder builder) {
            boolean isNull=builder==null;
            this.key=!isNull?builder.getKey():getDefaultKey();
            this.nonce=!isNull?builder.getNonce():getDefaultNonce();
            this.custId=!isNull?builder.getCustId():getDefaultCustId();
            this.stateId=!isNull?builder.getStateId():getDefaultStateId();
            this.domainId=!isNull?builder.getDomainId():getDefaultDomainId();
            this.stagedAt=!isNull?builder.getStagedAt():getDefaultStagedAt();
            this.domainType=!isNull?builder.getDomainType():getDefaultDomainType();
            this.oauthState=!isNull?builder.getOauthState():getDefaultOauthState();
            this.encryptedKey=!isNull?builder.getEncryptedKey():getDefaultEncryptedKey();
            this.encryptedNonce=!isNull?builder.getEncryptedNonce():getDefaultEncryptedNonce();
            this.additionalParams=!isNull?builder.getAdditionalParams():getDefaultAdditionalParams();
            this.validationErr=!isNull?builder.getValidationErr():getDefaultValidationErr();
        }
        
        /**
         * These private getters are reachable from State's constructor because State encloses
         * Builder. Only stateId and stagedAt are exposed publicly.
         */
        private String getKey() {return key;}
        private Long getCustId() {return custId;}
        private String getNonce() {return nonce;}
        public Long getStateId() {return stateId;}
        private Long getDomainId() {return domainId;}
        public long getStagedAt() {return stagedAt;}
        private Integer getDomainType() {return domainType;}
        private String getEncryptedKey() {return encryptedKey;}
        private String getEncryptedNonce() {return encryptedNonce;}
        private OauthState getOauthState() {return oauthState;}
        @Deprecated
        private String getAdditionalParams() {return additionalParams;}
        private DmjAPIException getValidationErr() {return validationErr;}
        
        public Builder setKey(String key) {this.key=key; return this;}
        public Builder setNonce(String nonce) {this.nonce=nonce; return this;}
        public Builder setCustId(Long custId) {this.custId=custId; return this;}
        public Builder setStateId(Long stateId) {this.stateId=stateId; return this;}
        public Builder setDomainId(Long domainId) {this.domainId=domainId; return this;}
        public Builder setStagedAt(long stagedAt) {this.stagedAt=stagedAt; return this;}
        public Builder setDomainType(Integer domainType) {this.domainType=domainType; return this;}
        public Builder setOauthState(OauthState oauthState) {this.oauthState=oauthState; return this;}
        @Deprecated
        public Builder setAdditionalParams(@Deprecated String additionalParams) {this.additionalParams=additionalParams; return this;}
        public Builder setValidationErr(DmjAPIException validationErr) {this.validationErr=validationErr; return this;}
        
        /**
         * Requires oauthState to be set, because the purpose's processState produces the State.
         * Its bytes then go into the VALUE column of the OAuthStateKey row found by this builder's
         * stateId. The update assumes that row already exists and that stateId belongs to the
         * state being saved.
         */
        public State build() throws Exception {
            State state = oauthState.processState(this);
            //persist the serialized state into the state key row
            byte[] bar = state.byteObj().getBytes();
            DataObject dObj = IdpsUtil.getPersistenceLite().get("OAuthStateKey",
                    new Criteria(Column.getColumn("OAuthStateKey", "ID"), stateId, QueryConstants.EQUAL));
            Row row = dObj.getFirstRow("OAuthStateKey");
            row.set("VALUE", bar);
            dObj.updateRow(row);
            IdpsUtil.getPersistenceLite().update(dObj);
            IDPSlogger.OAUTH.log(Level.INFO, "saved state serialized value to DB");
            return state;
        }

        /**
         * Runs only the constructor, skipping processState and the database write.
         */
        public State buildInternal() {
            return new State(this);
        }
        
        /**
         * Decrypts the incoming key, then passes the original string, its plain text and the
         * encType parsed from the second part to the product environment API. That API does the
         * validation and returns the State.
         */
        public final State buildFromEncryptedKeyAndValidate(String stateKey, Long userId, SecurityRequestWrapper srw, JSONObject logMsg) throws Exception {
            String[] decryptedKey = State.decrypt(stateKey, "state");
            return IdpsFactoryProvider.getIdpsProdEnvAPI().buildFromEncryptedKeyAndValidate(stateKey, decryptedKey[2], userId, srw, logMsg, Integer.parseInt(decryptedKey[1]));
        }

        /**
         * Same effect as buildInternal, but final, so subclasses cannot change it.
         */
        public final State buildFinal() {
            return new State(this);
        }
    }

    /**
     * Authentication passes when the purpose accepts unauthenticated callers. Otherwise
     * ibam.selfValidate() must return true and the state must carry a customer id. selfValidate is
     * not called in the first case. A failed check throws the unauthenticated error before the
     * purpose sees the code.
     */
    public final Response processAuthCode(SecurityRequestWrapper srw, BaseAPIModel ibam, String authCode, String error, String errorDescription) throws Exception {
        boolean passedAuthCheck = oauthState.isUnAthenticatedAcceptable();
        if(!passedAuthCheck && ibam.selfValidate()) {
            if (custId != null) {
                passedAuthCheck = true;
            }
        }
        if(!passedAuthCheck) {
            throw new DmjAPIException(DmjCoreErr.getInstance().unauthenticated);
        }
        Response response = oauthState.processAuthCode(srw, ibam.getUserId(), authCode, error, errorDescription, custId, domainType, domainId, nonce, additionalParams);

        List<OauthState> reIntegOauths = IdpsUtil.getOauthReIntegPurposes();

        //for re-integration purposes, update the status of the internal auth gen entry linked to this state
        if(domainId != null && domainId > 0L && reIntegOauths.contains(oauthState)) {
            UpdateQuery updateQuery = new UpdateQueryImpl("OAuthInternalAuthGen");

            // The inner join on INTERNAL_ID limits the update to internal entries referenced by
            // this state's key row. The purpose's response is returned afterwards whatever the row
            // count, which is only logged.
            updateQuery.addJoin(new Join("OAuthInternalAuthGen", "OAuthStateKey", new String[]{"ID"}, new String[]{"INTERNAL_ID"}, Join.INNER_JOIN));
            updateQuery.setCriteria(new Criteria(Column.getColumn("OAuthStateKey", "ID"), stateId, QueryConstants.EQUAL));

            updateQuery.setUpdateColumn("STATUS", OauthUrlRequestor.Builder.USED);

            int numOfRowsUpdated = DirectoryQueryutil.executeUpdateQuery(updateQuery, false);
            IDPSlogger.OAUTH.log(Level.INFO, "getValueFromDb0 numOfRowsUpdated : {0}", numOfRowsUpdated);
        }

        return response;
    }

    @Override
    public String toString() {
        // Returns the plain key, not the encrypted form, and null when no key was set.
        return key;
    }

    /**
     * Byte serialization strictness: 0 for the base State class, -1 for subclasses.
     */
    public byte getStrictnessConfig(Class<? extends ByteAble> clazz) {
        // Uses an exact class comparison, so any subclass gets -1, even one that adds no fields.
        if(this.getClass().equals(State.class)) {
            return 0x00;
        }
        return -1;
    }

    /**
     * Maps a stored type byte back to a class: 0x00 means State itself, and any other value is
     * resolved by the product environment API.
     */
    public static Class<? extends State> getImpl(byte stateType) {
        if(stateType == 0x00) {
            return State.class;
        }
        return IdpsFactoryProvider.getIdpsProdEnvAPI().getStateClass(stateType);
    }

    /**
     * All defaults are null except stagedAt, which is -1. Both the State constructor and the
     * Builder constructors use them when no source object is given.
     */
    private static String getDefaultKey()
    {
        return null;
    }
    
    private static Long getDefaultCustId()
    {
        return null;
    }
    
    private static String getDefaultNonce()
    {
        return null;
    }
    
    private static Long getDefaultStateId()
    {
        return null;
    }
    
    private static Long getDefaultDomainId()
    {
        return null;
    }
    
    private static long getDefaultStagedAt()
    {
        return -1;
    }
    
    private static Integer getDefaultDomainType()
    {
        return null;
    }
    
    private static String getDefaultEncryptedKey()
    {
        return null;
    }
    
    private static OauthState getDefaultOauthState()
    {
        return null;
    }
    
    private static String getDefaultEncryptedNonce()
    {
        return null;
    }
    
    @Deprecated
    private static String getDefaultAdditionalParams()
    {
        return null;
    }
    
    private static DmjAPIException getDefaultValidationErr()
    {
        return null;
    }
}
