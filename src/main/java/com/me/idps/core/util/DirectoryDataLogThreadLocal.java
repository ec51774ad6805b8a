/*
 * Keeps per-thread values: a logging flag, a finished sync query timing model and a timing builder
 * still being filled. Each value has set, get and clear; get returns null on a thread that never
 * set it or after clear. On pooled threads, calling clear after use stops a value from carrying
 * over into the next task.
 */
package com.me.idps.core.util;

import com.me.idps.core.sync.query.DirectorySyncQueryTimeoutModel;

public class DirectoryDataLogThreadLocal {
	
	/**
	 * Boxed Boolean, so the getter returns null when unset; unboxing that result directly throws
	 * NullPointerException.
	 */
	static ThreadLocal<Boolean> isLogsEnabled = new ThreadLocal<>();  
	public static void clearLogsForADData(){
		isLogsEnabled.remove();
	}
	public static Boolean isLogsEnabled(){
		return isLogsEnabled.get();
	}
	public static void setLogsForADData(Boolean value){
		isLogsEnabled.set(value);
	}
	
	static ThreadLocal<DirectorySyncQueryTimeoutModel> existingSyncQueryExecuteTime = new ThreadLocal<>(); 
	public static void clearExistingSyncQueryExecuteTime(){
		existingSyncQueryExecuteTime.remove();
	}
	public static DirectorySyncQueryTimeoutModel getExistingSyncQueryExecuteTime(){
		return existingSyncQueryExecuteTime.get();
	}
	public static void setExistingSyncQueryExecuteTime(DirectorySyncQueryTimeoutModel value){
		existingSyncQueryExecuteTime.set(value);
	}
	
	static ThreadLocal<DirectorySyncQueryTimeoutModel.Builder> currentSyncQueryExecuteTime = new ThreadLocal<>(); 
	public static void clearCurrentSyncQueryExecuteTime(){
		currentSyncQueryExecuteTime.remove();
	}
	public static DirectorySyncQueryTimeoutModel.Builder getCurrentSyncQueryExecuteTime(){
		return currentSyncQueryExecuteTime.get();
	}
	public static void setCurrentSyncQueryExecuteTime(DirectorySyncQueryTimeoutModel.Builder value){
		currentSyncQueryExecuteTime.set(value);
	}
	
}
