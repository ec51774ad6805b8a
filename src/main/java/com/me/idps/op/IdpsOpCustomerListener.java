/*
 * Listens to customer lifecycle events and is registered by IdpsOPImpl.register. Every event is
 * written to the audit log. Only customerAdded does more: it hides two OAuth login messages for
 * the new customer and, when isCsez holds, repeats the OP test registration and loads an MDM test
 * registration by class name. A failure in that last step is logged and not passed on.
 */
package com.me.idps.op;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.util.IdpsUtil;

import java.util.logging.Level;

@SuppressWarnings("ALL")
public class IdpsOpCustomerListener implements CustomerListener {

	@Override
	public void customerAdded(final CustomerEvent customerEvent) {
		IDPSlogger.AUDIT.log(Level.INFO, "IdpsOpCustomerListener customer added : {0}" , customerEvent);
		// Both messages start hidden for a new customer; IdpsOpProdImpl.hideOrShowOauthLoginMsg
		// later shows IDP_OAUTH_LOGIN again when the customer's OAuth domains have no mapped
		// logins.
		MessageProvider.getInstance().hideMessage("IDP_OAUTH_LOGIN", customerEvent.customerID);
		MessageProvider.getInstance().hideMessage("IDP_OAUTH_LOGIN_HINT_NOT_CONFIGURED_MSG",customerEvent.customerID);

		if(IdpsUtil.isCsez()){
			// doTestReg catches its own failures, so the MDM registration below still runs if the
			// first one fails.
			IdpsOPImpl.doTestReg();
			try{
				final DmFactoryRegApi dmFactoryRegApi = (DmFactoryRegApi) Class.forName("com.me.idps.mdmop.test.IdpsMdmOpTestRegImpl").newInstance();
				dmFactoryRegApi.register();
			} catch (final Exception e) {
				IDPSlogger.ERR.log(Level.SEVERE, null, e);
			}
		}
	}

	@Override
	public void customerDeleted(final CustomerEvent customerEvent) {
		IDPSlogger.AUDIT.log(Level.INFO, "IdpsOpCustomerListener customer deleted : {0}" , customerEvent);
	}

	@Override
	public void customerUpdated(final CustomerEvent customerEvent) {
		IDPSlogger.AUDIT.log(Level.INFO, "IdpsOpCustomerListener customer updated : {0}" , customerEvent);
	}

	@Override
	public void firstCustomerAdded(final CustomerEvent customerEvent) {
		IDPSlogger.AUDIT.log(Level.INFO, "IdpsOpCustomerListener first customer added : {0}" , customerEvent);
	}
}
