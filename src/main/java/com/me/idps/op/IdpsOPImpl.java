/*
 * Tells the identity-provider core which on-premise classes to use for native AD access, the
 * environment, the product hooks, and Azure and Okta OAuth. It also adds its own singletons to the
 * inherited lists. register() runs the parent registration first, then attaches the customer, NAT
 * and user listeners, and last loads a test registration by class name when IdpsUtil.isCsez()
 * holds. The static helpers build and throw the "no such account" error, adding a resolution that
 * points to the domain's OAuth login URL when one can be found.
 */
package com.me.idps.op;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.IdpsCoreImpl;
import com.me.idps.core.oauth.OauthLoginDetails;
import com.me.idps.core.util.IdpsUtil;
import com.me.idps.op.oauth.AzureOauthOPImpl;
import com.me.idps.op.oauth.OAuthLoginService;
import com.me.idps.op.oauth.OauthOpNatListenerImpl;
import com.me.idps.op.oauth.OktaOauthOPimpl;
import com.me.idps.op.oauth.model.login.OAuthLoginModel;
import com.me.idps.op.oauth.model.login.OauthLoginDomainDataModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

public class IdpsOPImpl extends IdpsCoreImpl
{

	@Override
	public Class<? extends OnpremiseADAccessProvider> getNativeOPImpl()
	{
		return OnpremiseADAccessProvider.class;
	}

	@Override
	public Class<? extends IdpsOPEnvImpl> getIdpsProdEnvAPI()
	{
		return IdpsOPEnvImpl.class;
	}

	@Override
	public Class<? extends AzureOauthOPImpl> getAzureOauthImpl()
	{
		return AzureOauthOPImpl.class;
	}

	@Override
	public Class<? extends IdpsOpProdImpl> getIdpsProductImpl() {
		return IdpsOpProdImpl.class;
	}

	@Override
	public Class<? extends OktaOauthOPimpl> getOktaOauthImpl() {
		return OktaOauthOPimpl.class;
	}

	@Override
	public List<String> getSingletonClassesStr()
	{
		// The two singleton class names are joined with the inherited list through
		// DmjUtil.concatLists instead of replacing it.
		return DmjUtil.concatLists(Arrays.asList(
				"com.me.idps.op.oauth.IdpOpOauthTpeId",
				"com.me.idps.op.oauth.OauthSessionMonitor"
		),super.getSingletonClassesStr());
	}

	@Override
	public List<Class<? extends DmSingletonIndicator>> getSingletonClasses()
	{
		// OPpkSynchAllocator is joined with the inherited singleton classes in the same way as the
		// name list above.
		return DmjUtil.concatLists(Collections.singletonList(
				OPpkSynchAllocator.class
		),super.getSingletonClasses());
	}

	@Override
	public void register() {
		super.register();
		CustomerHandler.getInstance().addCustomerListener(new IdpsOpCustomerListener());
		NATHandler.getInstance().addNATListener(new OauthOpNatListenerImpl());
		UserListenerHandler.getInstance().addUserListener(new IdpsOpUserListener());
		// Test registration runs last, after the parent registration and all three listeners are
		// in place.
		doTestReg();
	}

	/**
	 * This is package-private and static so IdpsOpCustomerListener can run it again for each added
	 * customer. The class is loaded by name, so a missing class or a wrong type is only logged and
	 * registration goes on.
	 */
	static void doTestReg(){
		if(IdpsUtil.isCsez()){
			try{
				final DmFactoryRegApi dmFactoryRegApi = (DmFactoryRegApi) Class.forName("com.me.idps.op.test.IdpsOpTestRegImpl").newInstance();
				dmFactoryRegApi.register();
			} catch (final Exception e) {
				IDPSlogger.ERR.log(Level.SEVERE, null, e);
			}
		}
	}

	/**
	 * Both overloads end by throwing, so the declared return value is never produced; callers may
	 * still write "throw" in front of the call. This one takes the domain ID and user principal
	 * name from the login details.
	 */
	public static DmjAPIException throwExceptionWithResolutionForNonExistingUser(String ip,String userAgentStr, OauthLoginDetails oald) {
		return throwExceptionWithResolutionForNonExistingUser(ip, userAgentStr, oald.getDomainId(), oald.getUserPrincipalName());
	}

	public static DmjAPIException throwExceptionWithResolutionForNonExistingUser(final String ip, String userAgentStr, Long domainId, String userName) {
		DmjApiError dae = IdpOauthCoreErr.getInstance().noSuchAccountExists;
		IDPSlogger.OAUTH.log(Level.SEVERE,"User account validation failed.");
		// Only the first login model and its first domain-data entry are looked at. If the list is
		// null or empty, an entry is null, or the URL is null, the plain noSuchAccountExists error
		// is thrown with no resolution.
		List<OAuthLoginModel> oAuthLoginModels = OAuthLoginService.getOAuthLogins(ip, userAgentStr, domainId, true);
		if (oAuthLoginModels != null && !oAuthLoginModels.isEmpty()) {
			List<OauthLoginDomainDataModel> oauthLoginDomainDataModels = oAuthLoginModels.get(0).getDomainData();
			if (oauthLoginDomainDataModels != null && !oauthLoginDomainDataModels.isEmpty()) {
				OauthLoginDomainDataModel oauthLoginDomainDataModel = oauthLoginDomainDataModels.get(0);
				if (oauthLoginDomainDataModel != null && oauthLoginDomainDataModel.getOauthLoginUrl() != null) {
					DmjApiError.Builder daeb = dae.toBuilder();
					// The login URL found above is put into the localized resolution text, so the
					// user is pointed to the right OAuth login page.
					daeb.setErrorResolution(I18N.getMsg("idps.oauth.no_account_exists.resolution", new Object[]{oauthLoginDomainDataModel.getOauthLoginUrl()}));
					dae = daeb.build();
				}
			}
		}
		// The user name is passed as the error's argument.
		throw new DmjAPIException(dae, userName);
	}
}
