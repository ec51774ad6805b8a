package com.me.idps.core.sync.asynch;

import com.me.idps.core.model.DirectorySyncTokenModel;

/**
 * The sync token model the current thread works on. A queue consumer clears it after each task,
 * since pooled threads would otherwise carry it into the next one.
 */
public final class DirectorySyncThreadLocal {

	private static final ThreadLocal<DirectorySyncTokenModel> directorySyncTokenModel = new ThreadLocal<>();

	private DirectorySyncThreadLocal() {
	}

	public static DirectorySyncTokenModel getDirectorySyncTokenModel() {
		return directorySyncTokenModel.get();
	}

	public static void setDirectorySyncTokenModel(DirectorySyncTokenModel model) {
		directorySyncTokenModel.set(model);
	}

	public static void clearDirectorySyncTokenModel() {
		directorySyncTokenModel.remove();
	}
}
