// Stand-in for the host's service factory: AES crypto, an in-memory cache, the request's login, the edition, the scheduler,
// the AD user provisioning settings of the host's tables.
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionAPI;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSecGroupSettings;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ApiFactoryProvider {

    private static final CryptoAPI CRYPTO = new AesCrypto();
    private static final CacheAccessAPI CACHE = new MapCache();
    private static final AuthUtilAccessAPI AUTH_UTIL = () -> {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getLoginId();
    };
    private static final UtilAccessAPI UTIL = () -> CustomerInfoUtil.getInstance().isMSP();
    private static final SchedulerAPI SCHEDULER = (taskClassName, taskInfoMap, taskProps, poolName) ->
            ExecutionService.executeAsynchronously(new AsyncExecReq<Object>(ThreadPoolExecutorModel.newBuilder().setTpeModuleName("scheduler").setTpeName(poolName).build()) {
                @Override
                public Object processData() throws Exception {
                    ((SchedulerExecutionInterface) Class.forName(taskClassName).getDeclaredConstructor().newInstance()).executeTask(taskProps);
                    return null;
                }
            });
    private static final ADUserProvisionAPI AD_USER_PROVISIONING = new HostADUserProvisioning();

    private ApiFactoryProvider() {
    }

    public static CryptoAPI getCryptoAPI() {
        return CRYPTO;
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CACHE;
    }

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL;
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return UTIL;
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER;
    }

    public static ADUserProvisionAPI getAdUserProvisioningAPI() {
        return AD_USER_PROVISIONING;
    }

    // AES-256/GCM under a key derived from the setting host.crypto.key; the text is Base64url of IV + ciphertext.
    private static final class AesCrypto implements CryptoAPI {

        private static final SecureRandom RANDOM = new SecureRandom();

        private static SecretKeySpec key() throws GeneralSecurityException {
            String passphrase = System.getProperty("host.crypto.key", "idps-host-crypto-default-key");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        }

        @Override
        public String encrypt(String plain, int encType) {
            try {
                byte[] iv = new byte[12];
                RANDOM.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
                return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("encryption failed", e);
            }
        }

        @Override
        public String decrypt(String cipherText, int encType) {
            try {
                byte[] all = Base64.getUrlDecoder().decode(cipherText);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
                return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | RuntimeException e) {
                // A value this key did not encrypt (or one that was altered) decrypts to nothing.
                return null;
            }
        }
    }

    private static final class MapCache implements CacheAccessAPI {

        private final Map<Integer, Map<String, Object>> caches = new ConcurrentHashMap<>();

        private Map<String, Object> cache(int cacheType) {
            return caches.computeIfAbsent(cacheType, t -> new ConcurrentHashMap<>());
        }

        @Override
        public Object getCache(String key, int cacheType) {
            return cache(cacheType).get(key);
        }

        @Override
        public void putCache(String key, Object value, int cacheType) {
            cache(cacheType).put(key, value);
        }
    }

    // The settings saved at /admin (action adUserSync): the sync settings while the sync is on, one entry a security group.
    private static final class HostADUserProvisioning implements ADUserProvisionAPI {

        @Override
        public Optional<ADUserSyncSettings> getAdUserSyncSettings() throws Exception {
            try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT SYNC_ON FROM ADUserSyncSettings WHERE SYNC_ON")) {
                return rows.next() ? Optional.of(new ADUserSyncSettings()) : Optional.empty();
            }
        }

        @Override
        public Optional<List<ADUserSecGroupSettings>> getAdUserSecGroupsSettings() throws Exception {
            List<ADUserSecGroupSettings> groups = new ArrayList<>();
            try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT DOMAIN_NAME FROM ADUserSecGroupSettings")) {
                while (rows.next()) {
                    groups.add(new ADUserSecGroupSettings(rows.getString(1)));
                }
            }
            return Optional.of(groups);
        }
    }
}
