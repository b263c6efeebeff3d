/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as 32
 * lowercase hex characters; returns null if anything throws, including on a null input.
 */
package com.obteria.macyandlarry.util;

import java.security.MessageDigest;

/**
 * 
 * @Title: Md5Util.java
 */
public class Md5Util {
	/**    
	 * MD5加密
	 *     
	 */    
	public static String md5Hex(String input) {
		String result = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest.getInstance("MD5"); //设置要获取MD5摘要算法类。   
			md.update(input.getBytes());//调用MD5类的update(byte[] input)方法更新MD5对象，    
            byte[] digest = md.digest();//调用digest()方法，获得16字节的摘要（二进制）  
            char str[] = new char[16 * 2];  
            int k = 0;  
            for (int i = 0; i < 16; i++) { //把摘要转换成十六进制的字符串形式  
                byte digestByte = digest[i];  
                // The & 0xf mask is needed because a byte widens to a sign-extended int; for byte
                // 0xA3, the high nibble gives 'a' and the low nibble gives '3'.
                str[k++] = hexDigits[digestByte >>> 4 & 0xf];  
                str[k++] = hexDigits[digestByte & 0xf];  
            }
            result = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
