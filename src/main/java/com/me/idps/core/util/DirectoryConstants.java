/*
 * Holds the shared constant values for directory synchronization. These are integer codes for sync
 * kinds, attribute kinds, extension actions and object states, string names for tasks and
 * settings, key names, attribute names and numeric build markers. Every value is fixed at compile
 * time; DIR_SYNC_LATEST_BUILD only copies another constant.
 */
package com.me.idps.core.util;

public class DirectoryConstants {

	/**
	 * Sync kind codes: a full sync and a differential sync are told apart only by the values 1 and
	 * 2.
	 */
	public static final int FULL_SYNC = 1;
	public static final int DIFF_SYNC = 2;
	public static final int X_BATCH_SIZE = 10000;
	public static final String TASK_TYPE = "TASK_TYPE";
	public static final String DIRECTORY_SYNC_SCHEDULE = "IDPsyncTaskScheduler";
	/**
	 * Has an asterisk at each end, so under glob-style matching it matches any key that contains
	 * ERR.
	 */
	public static final String ERR_LIKE_KEYS = "*ERR*";
	/**
	 * Task name strings: each ends in "-task" and differs only by its prefix, which keeps the
	 * values distinct.
	 */
	public static final String AD_PROC = "adProc-task";
	public static final String AD_ASYNC = "adAsync-task";
	public static final String AD_TEMP = "adTemp-task";
	public static final String AD_DB = "adCoreDB-task";
	public static final String AD_EVENTS = "adEvent-task";
	public static final String AD_RETREIVER = "adRetreiver-task";

	public static final int REGULAR_ATTRIBUTE = 1;
	public static final int ARRAY_ATTRIBUTE = 2;

	public static final int EXTN_ADD = 1;
	public static final int EXTN_REMOVE = 2;

	/**
	 * Object state codes 1 to 5. These reuse values from other groups here (ACTIVE, FULL_SYNC,
	 * REGULAR_ATTRIBUTE and EXTN_ADD are all 1), so a code means something only within the group
	 * it was read for.
	 */
	public static final int ACTIVE = 1;
	public static final int OBJECT_SYNC_DISABLED = 2;
	public static final int OBJECT_DIR_DISABLED = 3;
	public static final int OBJECT_DIR_DELETED = 4;
	public static final int OBJECT_DELETED_DETECTED = 5;

	public static final String FILE_PATHS = "FILE_PATHS";

	/**
	 * Numeric type codes are spread out (201, 205, 1000, 1003), so they don't clash with each
	 * other.
	 */
	public static final int CLOUD_OPADUSER = 1000;
	public static final int PEOPLEGROUP = 1003;

	public static final int AZURE_DEVICE = 201;
	public static final int AZURE_DEVICE_POLICY = 205;
	public static final String ZOHO_PEOPLE_SOURCE = "ZOHO_PEOPLE_SOURCE";
	public static final String ZOHOAD = "Zoho Directory";

	public static final String SOURCE = "SOURCE";
	public static final String ZOHOPEOPLEINTEGRATION = "ZohoPeopleIntegration";

	public static final String HARD_RESET = "HARD_RESET";
	public static final String STATUS_SYNC = "statusSyncEnabled";

	public static final String STOP_VACUUM_AND_ANALYSE = "STOP_VACUUM_AND_ANALYSE";
	public static final String HARD_RESET_POST_CG_CLEANUP = "HARD_RESET_POST_CG_CLEANUP";

	/**
	 * Build markers are kept as six-digit ints so they can be ordered by plain integer comparison;
	 * each marker here is larger than the one before it.
	 */
	public static final int IDPS_REPO_SPLIT_BUILD = 211102;

	public static final int AZURE_OAUTH_MSP_FIX = 220506;

	public static final int OP_OAUTH_LOGIN_BUILD = 230901;

	/**
	 * Aliases the newest marker, so any check against it follows OP_OAUTH_LOGIN_BUILD; a newer
	 * marker has to be pointed to here as well.
	 */
	public static final int DIR_SYNC_LATEST_BUILD = DirectoryConstants.OP_OAUTH_LOGIN_BUILD;

	public static final String PERPETUAL_DIFF_SYNC = "PERPETUAL_DIFF_SYNC";

	public static final String DO_CG_CLEAN_UP = "DO_CG_CLEAN_UP";
	public static final String OAUTH_LOGIN_MSG = "OAUTH_LOGIN_MSG";

	public static final String CHECK_FOR_CG_CLEANUP = "CHECK_FOR_CG_CLEANUP";
	
	public static final String REM_DEFAULT_AZURE_DEVICE_TASK = "REM_DEFAULT_AZURE_DEVICE";
	
	public static final String HANDLE_AZURE_USERS_POSTED_AS_CG = "HANDLE_AZURE_USERS_POSTED_AS_CG";

	public static final String CHECK_AUTO_DEPROVISION_STATUS = "CHECK_AUTO_DEPROVISION_STATUS";

	public static final String ENABLE_EXPLAIN_ANALYZE_QUERIES = "EnableExplainAnalyzeQueries";

	public static final String DISABLE_STARTUP_DOMAIN_SYNC = "DisableStartupDomainSync";


	/**
	 * Key names whose string value is the same as the constant's name, unlike most entries in the
	 * attribute block below.
	 */
	public static final String ACTION = "ACTION";
	public static final String DC_NAME = "DC_NAME";
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String DOMAINNAME = "DOMAINNAME";
	public static final String CUSTOMER_ID = "CUSTOMER_ID";
	public static final String IS_AD_DOMAIN = "IS_AD_DOMAIN";
	public static final String AD_DOMAIN_NAME = "AD_DOMAIN_NAME";

	//Attributes
	public static final String	USER_NAME = "sAMAccountName";
	/**
	 * ERROR_MESSAGE sits among the attribute names but is a plain key whose value equals its name.
	 * The other entries in this block map to directory attribute names such as mail, sn and
	 * givenName.
	 */
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final String EMAIL = "mail";
	public static final String USER_PRINCIPAL_NAME = "userPrincipalName";
	public static final String FIRST_NAME = "givenName";
	public static final String MIDDLE_NAME = "initials";
	public static final String LAST_NAME = "sn";
	public static final String DISPLAY_NAME = "displayName";

	public static final int AAD_GENERIC_ERROR = 80006;

	public static final String CHECK_FEATURE_AVAILABILITY = "CHECK_FEATURE_AVAILABILITY";
	public static final String UPDATE_FEATURE_AVAILIBILITY = "UPDATE_FEATURE_AVAILIBILITY";
	public static final String CHECK_FEATURE_AVAILABILITY_IN_PRODUCT_RESOURCE = "CHECK_FEATURE_AVAILABILITY_IN_PRODUCT_RESOURCE";

	public static final String STOP_AD_SYNC = "STOP_AD_SYNC";
	public static final String STOP_AD_SYNC_NEW = "STOP_AD_SYNC_NEW";

	public static final int CONDITIONAL_ACCESS_FOR_AI = 1001;

}
