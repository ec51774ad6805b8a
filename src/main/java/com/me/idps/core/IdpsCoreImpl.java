/*
 * Registers the IDP module at startup: queue task model and task types, a customer listener, the
 * production-environment startup hook and the REST controllers. It also supplies the domain
 * listener and the Okta handler class used for OAuth.
 */
package com.me.idps.core;

import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.queue.model.DmjQTaskModelTypes;
import com.me.dmj.core.util.DmjUtilApi;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.idps.core.crud.DMDomainListener;
import com.me.idps.core.crud.DMDomainListenerImpl;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.factory.IdpsProdEnvAPI;
import com.me.idps.core.factory.IdpsRegApiImpl;
import com.me.idps.core.model.IdpQueueTaskModel;
import com.me.idps.core.oauth.api.v1.controller.OAuthMetaDetailsController;
import com.me.idps.core.oauth.api.v1.controller.OauthCustomRedirectController;
import com.me.idps.core.oauth.api.v1.controller.OauthIntegController;
import com.me.idps.core.oauth.api.v1.controller.UnOauthIntegController;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.service.okta.OktaHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class IdpsCoreImpl extends IdpsRegApiImpl {
    
    /**
     * The HashSet drops duplicates if the framework controllers overlap with the four OAuth
     * controllers added below.
     */
    private static Set<Class<?>> getIdpsApiClasses() {
        Set<Class<?>> classes = new HashSet<>(10);
        DmjUtilApi dmjUtilApi = DmFactoryProvider.getSingletonInstance(
            DmFactoryKeys.getInstance().utilApi
        );
        
        /*DM JEE apis*/
        classes.addAll(dmjUtilApi.getDmjJerseyControllers());
        classes.add(OAuthMetaDetailsController.class);
        classes.add(OauthIntegController.class);
        classes.add(UnOauthIntegController.class);
        classes.add(OauthCustomRedirectController.class);

        return classes;
    }
    
    
    @Override
    public void register() {
        try {
            // Base registration runs first, so the module's own setup builds on it.
            super.register();
            DmjQData.getInstance()
                    .registerQTaskModelTypes(
                        DmjQTaskModelTypes.IDP,
                        IdpQueueTaskModel.class
                    );

                  
            // Every IdpQTaskType value is registered, so new enum constants need no extra wiring
            // here.
            for (IdpQTaskType taskType : IdpQTaskType.values()) {
                DmjQData.getInstance().registerQTaskTypes(taskType);
            }
            CustomerHandler.getInstance()
            .addCustomerListener(new IdpsCustomerListener());
            IdpsProdEnvAPI idpsAPI = IdpsFactoryProvider.getIdpsProdEnvAPI();
            // The factory can return null when no production-environment API is present, and
            // startup handling is then skipped.
            if(idpsAPI != null) {
                idpsAPI.handleServerStartup();
            }
        }finally {
            // Placed in finally, so controllers are registered even if any earlier step throws.
            // The method reference lets the loader build the class set when it asks for it.
            JerseyControllerLoader.getInstance().addControllerClasses(
                IdpProvider.IDPAPI,
                IdpsCoreImpl::getIdpsApiClasses
            );
        }
      
    }

    @Override
    public List<DMDomainListener> getDMDomainListener() {
    	// Each call returns a new immutable one-element list holding a fresh listener.
    	return Collections.singletonList(new DMDomainListenerImpl());
    }
    
    @Override
    public Class<? extends OktaHandler> getOktaOauthImpl() {
     	// Returns the base OktaHandler class itself rather than a subclass.
     	return OktaHandler.class;
    }
}
