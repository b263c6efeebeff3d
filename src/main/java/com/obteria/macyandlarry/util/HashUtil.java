/*
 * Hex digests of strings with a java.security MessageDigest, plus a request signature built by
 * nesting two SHA-1 digests. sign lowercases the URL and feeds the app secret's MD5 hex through
 * digest, then hashes the joined string again. toHex turns each digest byte into two hex digits.
 */
package com.obteria.macyandlarry.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class HashUtil {

    /**
     * 使用指定算法计算摘要，未指定算法时使用md5.
     *
     * @param message 需要计算摘要的信息
     * @param method  摘要算法
     * @return 十六进制摘要，算法不可用时为null
     */
    public static String digest(String message, String method) {
        // A blank message is rejected, not hashed; a failed lookup or encoding returns null
        // instead.
        if (message == null || "".equals(message.trim())) {
            throw new IllegalArgumentException("请输入要加密的内容");
        }

        if (method == null || "".equals(method.trim())) {
            method = "md5";
        }

        String digest = null;
        MessageDigest messageDigest = null;

        try {

            messageDigest = MessageDigest.getInstance(method);
            messageDigest.update(message.getBytes("UTF8"));
            digest = toHex(messageDigest.digest());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * 生成签名：SHA1(小写url_SHA1(MD5(appSecret))_2_appId_timestamp_)，下划线为拼接的分隔符。
     *
     * @param urlString    url的全路径
     * @param appSecret    应用密钥
     * @param appId        应用id
     * @param timestamp    签名的时间戳
     * @return
     */
    public static String sign(String urlString, String appSecret, String appId, long timestamp) {
        // Lowercasing uses the device locale, so the same URL can sign differently on devices set
        // to different languages.
        String message = urlString.toLowerCase(Locale.getDefault());
        return digest(message + "_" + digest(Md5Util.md5Hex(appSecret), "sha-1") + "_2_" + appId + "_" + timestamp + "_", "sha-1");
    }

    private static String toHex(byte buffer[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            // The OR sets the upper 24 bits so toHexString always returns eight digits;
            // substring(6) keeps the last two. Byte 0x0a gives "ffffff0a", so "0a". Byte -1 gives
            // "ffffffff", so "ff".
            sb.append(Integer.toHexString(buffer[i] & 0x000000ff | 0xffffff00).substring(6));
        }
        return sb.toString();
    }

}
