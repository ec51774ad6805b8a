package com.me.idps.mdmop.api.error;

import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

/**
 * Holds the on-premise MDM directory error definitions. The constructor is private, so obtain the
 * instance through getInstance.
 */
public final class DmMdmOpErr implements DmSingletonIndicator {

	private DmMdmOpErr() {
	}

	public static DmMdmOpErr getInstance() {
		return DmFactoryProvider.getSingletonInstance(DmMdmOpErr.class);
	}

	/**
	 * The message takes the number of console users that log in through the domain.
	 */
	public final DmjApiError loginUsersPresentError = DmjApiError.newBuilder().setHttpStatus(412).setErrorCode("AD007")
			.setErrorI18nKey("idps.ad.login_users_present").build();
}
