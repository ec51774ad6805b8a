/*
 * Holds two thread pool descriptions, oauthValidation and oauthCleanup, both in module idp_oauth.
 * getInstance returns the single instance that DmFactoryProvider keeps for this class.
 */
package com.me.idps.core.oauth;

import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

/**
 * Singleton obtained through DmFactoryProvider holding the pool models of the OAuth state
 * validation and clean-up.
 */
public final class IdpTpeId implements DmSingletonIndicator {

	public final ThreadPoolExecutorModel oauthValidation = ThreadPoolExecutorModel.newBuilder()
		.setTpeName("oauthValidation")
		.setTpeModuleName("idp_oauth")
		.build();

	public final ThreadPoolExecutorModel oauthCleanup = ThreadPoolExecutorModel.newBuilder()
		.setTpeName("oauthCleanup")
		.setTpeModuleName("idp_oauth")
		.build();

	private IdpTpeId() {
	}

	public static IdpTpeId getInstance() {
		return DmFactoryProvider.getSingletonInstance(IdpTpeId.class);
	}
}
