package com.jalnevo.api.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request signature of the sharing service's "APE &lt;key id&gt;:&lt;signature&gt;" header.
 * It is the Base64 HMAC-SHA256, keyed with the secret, of
 * <pre>
 * METHOD \n host \n path \n k1=v1&amp;k2=v2...
 * </pre>
 * with the parameters sorted by name and names and values percent-encoded (RFC 3986).
 */
public class Signature {
    private static final String ALGORITHM = "HmacSHA256";
    private static final String NEW_LINE = "\n";
    private static final String HEX = "0123456789ABCDEF";

    private Signature() {
    }

    /**
     * @param params the query parameters, unencoded; null or empty for none
     */
    public static String generate(String secret, String method, String host,
            String path, Map<String, String> params)
            throws InvalidKeyException, NoSuchAlgorithmException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(param.getKey())).append('=')
                        .append(encode(param.getValue()));
            }
        }
        String text = method + NEW_LINE + host + NEW_LINE + path + NEW_LINE + query;

        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * Percent-encodes all but the RFC 3986 unreserved characters.
     */
    private static String encode(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
        return encoded.toString();
    }
}
