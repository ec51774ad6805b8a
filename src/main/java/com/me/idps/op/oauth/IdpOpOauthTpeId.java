/*
 * Holds a factory-managed singleton whose one field describes the thread pool named sessionMonitor
 * in module idp_oauth; callers reach it through getInstance.
 */
package com.me.idps.op.oauth;

import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

final class IdpOpOauthTpeId implements DmSingletonIndicator {

	final ThreadPoolExecutorModel oauthSessionMonitor = ThreadPoolExecutorModel.newBuilder()
		.setTpeName("sessionMonitor")
		.setTpeModuleName("idp_oauth")
		.build();
	
	private IdpOpOauthTpeId() {
	}

	static IdpOpOauthTpeId getInstance() {
		return DmFactoryProvider.getSingletonInstance(IdpOpOauthTpeId.class);
	}
}
