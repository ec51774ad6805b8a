/*
 * Holds the MDM directory and enrollment API errors in one shared singleton. Each is built once as
 * a final DmjApiError that carries an HTTP status, an error code and an i18n message key.
 */
package com.me.idps.mdm.api.error;

import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

public final class MdmCoreErr implements DmSingletonIndicator {

	/**
	 * The private constructor leaves the factory lookup in getInstance as the way to obtain the
	 * instance.
	 */
	private MdmCoreErr() {
	}

	public static MdmCoreErr getInstance() {
		// Looked up from the factory by class; IdpsMdmImpl lists this class in
		// getSingletonClasses.
		return DmFactoryProvider.getSingletonInstance(MdmCoreErr.class);
	}

	/**
	 * Uses HTTP 412 Precondition Failed, as do the following seven errors through
	 * noIntuneSubscription.
	 */
	public final DmjApiError manageduserExists = DmjApiError.newBuilder().setHttpStatus(412).setErrorCode("AD001")
	.setErrorI18nKey("dc.mdm.ad.managed_users_exist_warning").build();

	public final DmjApiError selfEnrollEnabledAdAuthUsed = DmjApiError.newBuilder().setHttpStatus(412)
			.setErrorCode("AD002").setErrorI18nKey("dc.mdm.self_enroll_enabled_ad_auth_used").build();

	public final DmjApiError adAuthUsed = DmjApiError.newBuilder().setHttpStatus(412).setErrorCode("AD003")
			.setErrorI18nKey("dc.mdm.ad_auth_used").build();

	public final DmjApiError disableSelfEnrollAndDep = DmjApiError.newBuilder().setHttpStatus(412).setErrorCode("AD004")
			.setErrorI18nKey("dc.mdm.ad.disable_self_enroll_and_dep").build();

	public final DmjApiError disableSelfEnroll = DmjApiError.newBuilder().setHttpStatus(412).setErrorCode("AD005")
			.setErrorI18nKey("dc.mdm.ad.disable_self_enroll").build();

	public final DmjApiError disableDepSelfEnroll = DmjApiError.newBuilder().setHttpStatus(412).setErrorCode("AD006")
			.setErrorI18nKey("dc.mdm.ad.disable_dep_self_enroll").build();
	
	public final DmjApiError azureCaEnabled = DmjApiError.newBuilder().setHttpStatus(412).setErrorCode("AD018")
			.setErrorI18nKey("mdm.ad.azure.ca").build();

	public final DmjApiError noIntuneSubscription = DmjApiError.newBuilder().setHttpStatus(412).setErrorCode("AD019")
			.setErrorI18nKey("mdm.ad.no.intune").build();
	
	/**
	 * This and the last error use HTTP 403 Forbidden instead of 412; this one also takes its code
	 * from the ET series rather than AD.
	 */
	public final DmjApiError domainAssociatedWithTemplate = DmjApiError.newBuilder().setHttpStatus(403)
			.setErrorCode("ET007").setErrorI18nKey("mdm.api.enrollmenttemplate.domain_associated_with_template")
			.build();
	
	
	public final DmjApiError entraDeviceRegistrationEnabled = DmjApiError.newBuilder().setHttpStatus(403)
			.setErrorCode("AD023").setErrorI18nKey("mdm.ad.azure.ca.ai")
			.build();
}
