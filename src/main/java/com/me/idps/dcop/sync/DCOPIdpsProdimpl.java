/*
 * Reacts to directory-sync events for a product domain. The two user callbacks resolve each synced
 * resource ID to a user name and a console login under the request's domain, and log when such a
 * login exists. postSyncOPS decides after a sync whether an AD user sync task must be queued. It
 * needs both stored AD user sync settings and a security-group setting for the same domain before
 * it schedules anything; otherwise it returns quietly. Exceptions in the user callbacks are caught
 * and logged per call, while postSyncOPS lets them reach its caller.
 */
package com.me.idps.dcop.sync;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionAPI;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSecGroupSettings;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class DCOPIdpsProdimpl extends DirectoryProductAPI {
    private static final Logger LOGGER = Logger.getLogger(DCOPIdpsProdimpl.class.getName());

	@Override
	public void userActivated(DirProdImplRequest dirProdImplRequest) {
        try {
            DomainModel domainModel = dirProdImplRequest.domainModel;
            String dmDomainName = domainModel.getName();
            Object[] resourceIdList = ((JSONArray) dirProdImplRequest.args[0]).toArray();
            for (Object resourceId : resourceIdList) {
            	String userName = ResourceDataProvider.getResourceName((Long)resourceId);
            	// A null login ID means the directory user has no console login under this domain
            	// name, so nothing is logged for it.
            	Long loginId = DMUserHandler.getLoginIdForUser(userName, dmDomainName);
                if (loginId != null) {
                	LOGGER.log(Level.INFO, "User {0}/ {1} was going to enable/reactivate while directory sync", new Object[]{userName, dmDomainName});
                }
            }
        } catch (Exception e) {
        	LOGGER.log(Level.WARNING,"Exception while enabled/reactivated the user in directory sync", e);
        }
	}

	@Override
	public void userDirDisabled(DirProdImplRequest dirProdImplRequest) {
        try {
            DomainModel domainModel = dirProdImplRequest.domainModel;
            String dmDomainName = domainModel.getName();
            Object[] resourceIdList = ((JSONArray) dirProdImplRequest.args[0]).toArray();
            for (Object resourceId : resourceIdList) {
            	String userName = ResourceDataProvider.getResourceName((Long)resourceId);
            	Long loginId = DMUserHandler.getLoginIdForUser(userName, dmDomainName);
                if (loginId != null) {
                	LOGGER.log(Level.INFO, "User {0}/ {1} was going to disabled while directory sync", new Object[]{userName, dmDomainName});
                    Map<String, Object> userDetailMap = new HashMap<>();
                    userDetailMap.put("loginID", loginId);
                    userDetailMap.put("remarks", 11);
                }
            }
        } catch (Exception e) {
        	LOGGER.log(Level.WARNING,"Exception while disabling the user in directory sync", e);
        }
	}
	@Override
	public void postSyncOPS(DirProdImplRequest dirProdImplRequest) throws Exception{
		
		ADUserProvisionAPI adUserProvisionAPI = ApiFactoryProvider.getAdUserProvisioningAPI();
		String domainName = dirProdImplRequest.domainModel.getName();
		boolean isADUserSyncNeeded = false;
		
		Optional<ADUserSyncSettings> adUserSyncSettingsOptional = adUserProvisionAPI.getAdUserSyncSettings();
		
		// Without stored AD user sync settings the method ends before the group settings are read.
		if(!adUserSyncSettingsOptional.isPresent()) {
			return;
		}
		
		Optional<List<ADUserSecGroupSettings>> adUserSecGroupSettingsOptional = adUserProvisionAPI.getAdUserSecGroupsSettings();
		// An absent group settings list is treated as empty, which leaves isADUserSyncNeeded false
		// and skips scheduling.
		List<ADUserSecGroupSettings> adUserSecGroupSettingsList = adUserSecGroupSettingsOptional.orElse(new ArrayList<>());
		
		for(ADUserSecGroupSettings adUserSecGroupSettings : adUserSecGroupSettingsList) {
			// Domain names match ignoring case, e.g. a sync for CORP matches a group setting saved
			// as corp; the first match is enough.
			if(domainName.equalsIgnoreCase(adUserSecGroupSettings.getDomainName())) {
				isADUserSyncNeeded = true;
				break;
			}
		}
		
		LOGGER.log(Level.INFO, "DCOPIdpsProdimpl : postSyncOPS method starts");
		if(!isADUserSyncNeeded) {
			LOGGER.log(Level.INFO, "DCOPIdpsProdimpl : domain not available for AD User Sync, so skipping postSyncOPS execution");
			return;
		}
		
		// The task is queued by class name on the adminPool pool and runs asynchronously, so this
		// method returns before the sync finishes; the properties tell it which domain to handle
		// by ID and by name.
		HashMap taskInfoMap = new HashMap<>();
        taskInfoMap.put("taskName", "ADUserSyncTask");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        Properties properties = new Properties();
        properties.put("initiateAddOrRemoveUsers", true);
        properties.put("updateAddOrRemoveCompletionStatus", true);
        properties.put("dmDomainID",dirProdImplRequest.domainModel.getDomainId());
        properties.put("dmDomainName", domainName);
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.admin.task.ADUserSyncTask", taskInfoMap, properties, "adminPool");
        LOGGER.log(Level.INFO, "DCOPIdpsProdimpl : postSyncOPS method ends");
   
		
	}
}
