package com.me.idps.core.factory;

import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.queue.DmjQData;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.crud.DMDomainListener;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.service.azure.AzureADAccessProvider;
import com.me.idps.core.service.okta.OktaHandler;
import com.me.idps.core.sync.OAuthAccessAPI;
import com.me.idps.core.sync.asynch.DirectorySequenceAsynchImpl;
import com.me.idps.core.sync.product.DirectoryProductAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Base registrar of an edition: pre-creates the singletons it lists, puts the classes its getters
 * return under the IdpFactoryKeys keys, starts the sync engine on the IDP queues and hands its
 * DMDomain listeners on. Null getters are skipped, so an edition only overrides what it supplies.
 */
public abstract class IdpsRegApiImpl implements DmFactoryRegApi {

    @Override
    public void register() {
        for (Class<? extends DmSingletonIndicator> singletonClass : getSingletonClasses()) {
            DmFactoryProvider.getSingletonInstance(singletonClass);
        }
        for (String singletonClassName : getSingletonClassesStr()) {
            try {
                DmFactoryProvider.getSingletonInstance(Class.forName(singletonClassName));
            } catch (ClassNotFoundException e) {
                IDPSlogger.ERR.log(Level.SEVERE, "singleton class not found : " + singletonClassName, e);
            }
        }
        IdpFactoryKeys keys = IdpFactoryKeys.getInstance();
        register(keys.nativeOpApi, getNativeOPImpl());
        register(keys.idpsProdEnvApi, getIdpsProdEnvAPI());
        register(keys.azureOauthApi, getAzureOauthImpl());
        register(keys.oktaApi, getOktaOauthImpl());
        register(keys.gsuiteAccessApi, getGsuiteAccessImpl());
        register(keys.idpsProdImpl, getIdpsProductImpl());

        // The sync engine consumes every queue the IDP task types run on.
        for (IdpQTaskType taskType : IdpQTaskType.values()) {
            DmjQData.getInstance().registerQueueProcessor(taskType.getQueueName(), DirectorySequenceAsynchImpl.getInstance());
        }

        for (DMDomainListener dmDomainListener : getDMDomainListener()) {
            DMDomainListener.addListener(dmDomainListener);
        }
    }

    private static <T> void register(DmFactoryKey<T> key, Class<? extends T> impl) {
        if (impl != null) {
            DmFactoryProvider.register(key, impl);
        }
    }

    /**
     * Mutable, so that a subclass may append its own listeners to it.
     */
    public List<DMDomainListener> getDMDomainListener() {
        return new ArrayList<>();
    }

    public List<Class<? extends DmSingletonIndicator>> getSingletonClasses() {
        return new ArrayList<>();
    }

    public List<String> getSingletonClassesStr() {
        return new ArrayList<>();
    }

    public Class<? extends IdpsAccessAPI> getNativeOPImpl() {
        return null;
    }

    public Class<? extends IdpsProdEnvAPI> getIdpsProdEnvAPI() {
        return null;
    }

    public Class<? extends AzureADAccessProvider> getAzureOauthImpl() {
        return null;
    }

    public Class<? extends DirectoryProductAPI> getIdpsProductImpl() {
        return null;
    }

    public Class<? extends OktaHandler> getOktaOauthImpl() {
        return null;
    }

    public Class<? extends OAuthAccessAPI> getGsuiteAccessImpl() {
        return null;
    }
}
