/*
 * Extends the base IDPS registration with MDM pieces: an onboarding-settings domain listener, the
 * OAuth MDM integration controller added to the IDP API's Jersey controllers, and MdmCoreErr as an
 * extra singleton class.
 */
package com.me.idps.mdm;

import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.util.DmjUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.idps.core.IdpProvider;
import com.me.idps.core.crud.DMDomainListener;
import com.me.idps.core.factory.IdpsRegApiImpl;
import com.me.idps.mdm.api.error.MdmCoreErr;
import com.me.idps.mdm.oauth.api.v1.controller.OauthMdmIntegController;
import com.me.mdm.core.enrollment.OnBoardSettingsListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class IdpsMdmImpl extends IdpsRegApiImpl {

	/**
	 * Supplies the controller set lazily through the method reference passed in register; it holds
	 * only the OAuth MDM integration controller.
	 */
	private static Set<Class<?>> getIdpsApiClasses() {
		Set<Class<?>> hashSet = new HashSet<Class<?>>(1);
		hashSet.add(OauthMdmIntegController.class);
		return hashSet;
	}

	@Override
	public List<DMDomainListener> getDMDomainListener() {
		List<DMDomainListener> dmDomainlisteners = super.getDMDomainListener();
		// The parent may return null, so a fresh list is created before the onboarding listener is
		// appended.
		if(dmDomainlisteners == null) {
			dmDomainlisteners = new ArrayList<>();
		}
		dmDomainlisteners.add(new OnBoardSettingsListener());
		return dmDomainlisteners;
	}

	@Override
	public void register() {
		// Base registration runs first, then the MDM controllers are added under the IDP API key.
		super.register();
		JerseyControllerLoader.getInstance().addControllerClasses(IdpProvider.IDPAPI, IdpsMdmImpl::getIdpsApiClasses);
	}

	@Override
	public List<Class<? extends DmSingletonIndicator>> getSingletonClasses() {
		return DmjUtil.concatLists(Collections.singletonList(MdmCoreErr.class), super.getSingletonClasses());
	}
}
