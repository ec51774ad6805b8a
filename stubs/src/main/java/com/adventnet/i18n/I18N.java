// Stand-in for the host's message lookup: texts from idps-messages.properties and host-messages.properties.
package com.adventnet.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public final class I18N {

    private static final Properties MESSAGES = new Properties();

    static {
        for (String file : new String[]{"host-messages.properties", "idps-messages.properties"}) {
            try (InputStream in = I18N.class.getClassLoader().getResourceAsStream(file)) {
                MESSAGES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    private I18N() {
    }

    // The key's text formatted with the args; the key itself when no text is known.
    public static String getMsg(String key, Object... args) {
        String text = MESSAGES.getProperty(key);
        return text == null ? key : MessageFormat.format(text, args);
    }
}
