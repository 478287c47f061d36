package com.calvitro.engine.control.autoclass;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public MD5() {
	}

	public String getMD5ofStr(String inStr) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
		byte[] hash = digest.digest(inStr.getBytes());
		StringBuffer sb = new StringBuffer(hash.length * 2);
		for (int i = 0; i < hash.length; i++) {
			sb.append(HEX_DIGITS[(hash[i] >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[hash[i] & 0x0f]);
		}
		return sb.toString();
	}
}
