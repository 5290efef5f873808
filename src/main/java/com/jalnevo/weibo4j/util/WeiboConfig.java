package com.jalnevo.weibo4j.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Weibo's endpoints, the app's client id and secret and its redirect URI, read from
 * weibo4j/config.properties on the class path (the first one found, so a test class path can
 * point them elsewhere).
 */
public class WeiboConfig {
    private static final String CONFIG_FILE = "/weibo4j/config.properties";
    private static Properties props;

    private WeiboConfig() {
    }

    public static synchronized String getValue(String key) {
        if (props == null) {
            Properties loaded = new Properties();
            try (InputStream in = WeiboConfig.class.getResourceAsStream(CONFIG_FILE)) {
                if (in != null) {
                    loaded.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + CONFIG_FILE, e);
            }
            props = loaded;
        }
        return props.getProperty(key);
    }
}
