/*
 * MD5 hashing used for lock names and snapshot paths.
 */
package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {

    /**
     * UTF-8 文本的 MD5，32 位小写十六进制
     */
    public static String md5Hex(String text) {
        // Text is encoded as UTF-8 first, so equal strings always give equal hashes; null text
        // throws.
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
