/*
 * Holds integer codes for directory types, numbering on-premise kinds low and each cloud directory
 * in its own hundred, plus a scheduler name.
 */
package com.me.idps.core;

public class IDPconstants{
	
	public static final int WORKGROUP = 1;
	public static final int STANDLAONE_ON_PREMISE_AD = 2;
	public static final int STANDALONE_AZURE_AD = 3;
	public static final int GSUITE_DIRECTORY = 101;
	public static final int ZOHO_DIRECTORY = 201;
	public static final int OKTA_DIRECTORY = 301;
	public static final String IDP_SCHEDULER = "ADUsersSyncScheduler";
}
