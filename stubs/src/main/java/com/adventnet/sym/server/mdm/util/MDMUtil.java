// Stand-in for the host's MDM utility: the MDM application properties and the product URL placeholders.
package com.adventnet.sym.server.mdm.util;

import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.settings.nat.NATObject;

import java.util.Properties;

public final class MDMUtil {

    private static final MDMUtil INSTANCE = new MDMUtil();

    private MDMUtil() {
    }

    public static MDMUtil getInstance() {
        return INSTANCE;
    }

    // Google lists at most 500 users a page.
    public Properties getMDMApplicationProperties() {
        Properties properties = new Properties();
        properties.setProperty("chrome_users_batch_max_size", System.getProperty("mdm.chrome_users_batch_max_size", "500"));
        return properties;
    }

    public static String replaceProductUrlLoaderValuesinText(String text, String urlLoader) {
        NATObject nat = NATHandler.getInstance().getNATSettings();
        return text.replace("$(mdmUrl)", "http://" + nat.getNatAddress() + ":" + nat.getNatPort());
    }
}
