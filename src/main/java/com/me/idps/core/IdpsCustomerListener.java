/*
 * Writes each customer lifecycle event to the audit log. When a customer is added, including the
 * first one, it also asks OauthUtil to decide whether that customer sees the OAuth login message.
 */
package com.me.idps.core;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.idps.core.oauth.OauthUtil;

import java.util.logging.Level;

/**
 * The core's customer listener: a new customer starts with the OAuth login hint matching its
 * (empty) directories.
 */
public class IdpsCustomerListener implements CustomerListener {

	@Override
	public void customerAdded(final CustomerEvent customerEvent) {
		IDPSlogger.AUDIT.log(Level.INFO, "IdpsCustomerListener customer added : {0}", customerEvent);
		// OauthUtil passes this decision to the product implementation, and it logs and swallows
		// any failure, so a product error does not stop the customer from being added.
		OauthUtil.getInstance().hideOrShowOauthMessage(customerEvent.customerID);
	}

	@Override
	public void customerDeleted(final CustomerEvent customerEvent) {
		// Deletion and update only leave an audit entry, and the OAuth message is not recomputed
		// for them.
		IDPSlogger.AUDIT.log(Level.INFO, "IdpsCustomerListener customer deleted : {0}", customerEvent);
	}

	@Override
	public void customerUpdated(final CustomerEvent customerEvent) {
		IDPSlogger.AUDIT.log(Level.INFO, "IdpsCustomerListener customer updated : {0}", customerEvent);
	}

	@Override
	public void firstCustomerAdded(final CustomerEvent customerEvent) {
		IDPSlogger.AUDIT.log(Level.INFO, "IdpsCustomerListener first customer added : {0}", customerEvent);
		OauthUtil.getInstance().hideOrShowOauthMessage(customerEvent.customerID);
	}
}
