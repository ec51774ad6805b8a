/*
 * Turns OAuth token responses into decoded JWT parts and checks that the nonce embedded in the ID
 * token payload matches the expected one. The nonce-aware build pulls id_token and access_token,
 * decodes the ID token with build(String), decrypts and compares its nonce, and asks the
 * implementation for the oauth type for a login hint. Depending on the oauth type, the returned
 * model wraps either the ID token or the access token, with the hint attached.
 */
package com.me.idps.core.oauth.model;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.util.IdpsUtil;

import java.util.Base64;
import java.util.logging.Level;

import org.json.JSONObject;

public class DecodedTokenModel {
    private String signature;
    private String loginHint;
    private JSONObject header;
    private JSONObject payload;

    private DecodedTokenModel() {
    }

    public static DecodedTokenModel build(int oauthType, JSONObject resp, String nonce) {
        String idToken = null, accessToken = null;
        if (resp != null) {
            // optString with a null default leaves each token null when its key is absent, the
            // same result as a null resp.
            idToken = resp.optString("id_token", null);
            accessToken = resp.optString("access_token", null);
        }
        return build(oauthType, idToken,accessToken,nonce);
    }

    public static DecodedTokenModel build(int oauthType, String idToken,String accessToken, String nonce) {
        String loginHint = "";
        // A null or empty nonce is rejected as unauthorized before any token is decoded.
        if (!IdpsUtil.isStringEmpty(nonce)) {
            DecodedTokenModel dtm = build(idToken);
            loginHint = doNonceValidation(oauthType, dtm, idToken, nonce);
            // for this oauth type the decoded id token itself is the result
            if (oauthType == IDPconstants.GSUITE_DIRECTORY) {
                dtm.setLoginHint(loginHint);
                return dtm;
            }
            if (!IdpsUtil.isStringEmpty(accessToken)) {
                dtm = build(accessToken);
                dtm.setLoginHint(loginHint);
                return dtm;
            }
            // Reached when the type is not GSUITE_DIRECTORY and no access token was given; the
            // nonce was still checked, but the caller gets null.
            return null;
        } else {
            throw new DmjAPIException(DmjCoreErr.getInstance().unauthorized, new Object[]{"bad nonce"});
        }
    }

    private static String doNonceValidation(int oauthType, DecodedTokenModel dtm, String idToken, String nonce) {
        JSONObject payloadJson = dtm.getPayload();
        String encPayloadNonce = payloadJson.getString("nonce");

        // nonce in the payload has the form "<encType>:_:<encrypted value>"
        String[] splitVal = encPayloadNonce.split(":_:");
        // Only the part after the first separator is decrypted; a nonce without the separator
        // throws ArrayIndexOutOfBoundsException here.
        String actualEncryptedVal = splitVal[1];
        String decryptedPayloadNonce;
        // Outside SAS the decryption type is fixed and the prefix is ignored; under SAS the prefix
        // is parsed as the type, so a non-numeric prefix throws NumberFormatException.
        if(!CustomerInfoUtil.isSAS()){
        	decryptedPayloadNonce = ApiFactoryProvider.getCryptoAPI().decrypt(actualEncryptedVal, 8);
        } else {
        	int encType = Integer.parseInt(splitVal[0]);
        	decryptedPayloadNonce = ApiFactoryProvider.getCryptoAPI().decrypt(actualEncryptedVal, encType);
        }
        if (!nonce.equals(decryptedPayloadNonce)) {
            throw new DmjAPIException(DmjCoreErr.getInstance().unauthorized, new Object[]{"nonce mismatch"});
        }
        IDPSlogger.OAUTH.log(Level.INFO, "nonce matched : {0},{1}", new Object[]{encPayloadNonce, nonce});
        // The implementation for this oauth type receives both the parsed payload and the raw ID
        // token to derive the hint.
        return IdpsFactoryProvider.getOauthImpl(oauthType).getLoginHint(payloadJson, idToken);
    }

    public static DecodedTokenModel build(String jwt) {
        if (!IdpsUtil.isStringEmpty(jwt)) {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            // split takes a regex, hence the escaped dot; "header.payload.signature" yields three
            // parts, each URL-safe Base64 decoded, and fewer parts throw
            // ArrayIndexOutOfBoundsException.
            String[] parts = jwt.split("\\.");
            String headerStr = new String(decoder.decode(parts[0]));
            JSONObject headerJson = new JSONObject(headerStr);
            String payloadStr = new String(decoder.decode(parts[1]));
            JSONObject payloadJson = new JSONObject(payloadStr);
            // The signature is kept as a raw String rather than parsed as JSON; null or empty
            // input returns null below.
            String signature = new String(decoder.decode(parts[2]));
            return new DecodedTokenModel(signature, headerJson, payloadJson);
        }
        return null;
    }

    private DecodedTokenModel(String signature, JSONObject header, JSONObject payload) {
        this.header = header;
        this.payload = payload;
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    public JSONObject getHeader() {
        return header;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getLoginHint() {
        return loginHint;
    }

    public void setLoginHint(String loginHint) {
        this.loginHint = loginHint;
    }

    @Override
    public String toString() {
        // The login hint is left out of this output.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("header", this.header);
        jsonObject.put("payload", this.payload);
        jsonObject.put("signature", this.signature);
        return IdpsUtil.getPrettyJSON(jsonObject);
    }

}
