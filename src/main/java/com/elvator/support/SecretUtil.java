/*
 * Scrambles strings with the app's signing-certificate signature: each byte is XORed with a
 * signature byte and a fixed salt, then Base64-encoded. getSecrectKey first builds a key-sorted
 * query string from a parameter map and encodes that. The signature bytes are cached in
 * secretBytes on the first encode and reused after that.
 */
package com.elvator.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SecretUtil {
	public static final byte initSalt = 0x58;
	/**
	 * Filled lazily by encodeStr via getSecretBytes and then shared by all callers.
	 */
	public static byte[] secretBytes = null;
	private static final int base_salt = 3;

	/**
	 * 用签名字节和盐值对字符串异或后进行Base64编码
	 */
	public static String encodeStr(Context context, String srcStr) {
		if(SecretUtil.secretBytes == null) {
			SecretUtil.secretBytes = SecretUtil.getSecretBytes(context);
		}
		byte salt = getSaltValue();

		// Checked after loading the signature bytes, so even a null or empty input fills the cache
		// before null is returned.
		if(Fusion.isEmpty(srcStr)) {
			return null;
		}
		// Uses the platform default charset, so output depends on it for non-ASCII input.
		byte[] srcBytes = srcStr.getBytes();
		byte[] dstBytes = new byte[srcBytes.length];
		for(int i = 0; i < srcBytes.length; i++) {
			// Input longer than the signature reuses its last byte; for example, with 256
			// signature bytes, input index 300 uses byte 255.
			dstBytes[i] = (byte) ((SecretUtil.secretBytes[i <= SecretUtil.secretBytes.length - 1 ? i :
					SecretUtil.secretBytes.length - 1] ^ srcBytes[i]) ^ salt);
		}
		return Base64.encode(dstBytes);
	}

	public static byte getSaltValue() {
		// The three zeros leave the value unchanged, so the result is always initSalt XOR
		// base_salt.
		byte[] salts = new byte[] { 0, 0, 0, SecretUtil.base_salt };
		byte result = SecretUtil.initSalt;

		for(int i = 0; i < 4; i++) {
			result ^= salts[i];
		}

		return result;
	}

	/**
	 * 将非空参数按键排序拼接后加密
	 */
	public static String getSecrectKey(Context context, Map<String, String> paramMap) {
		List<String> sortedKeys = new ArrayList<String>();
		for(Map.Entry<String, String> entry : paramMap.entrySet()) {
			String entryValue = entry.getValue();
			// Null values and the literal string "null" are skipped, so neither appears in the
			// signed string.
			if((entry.getValue() == null) || ("null".equals(entryValue))) {
				continue;
			}
			sortedKeys.add(entry.getKey());
		}
		Collections.sort(sortedKeys);

		StringBuffer sb = new StringBuffer();
		for(String key : sortedKeys) {
			// Example: {b=2, a=1, c=null} becomes "a=1&b=2&", keeping the trailing ampersand.
			sb.append(key).append("=").append(paramMap.get(key)).append("&");
		}

		return encodeStr(context, sb.toString());
	}

	/**
	 * 加密传递url参数 Key
	 */
	public static final String SECRET_KEY = "secret_key";

	public static byte[] getSecretBytes(Context ctxt) {
		try {
			PackageInfo packageInfo = ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(),
				PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// When several signatures exist, only the last one's bytes are kept. Any exception is
			// swallowed, leaving the previous cached value.
			for(int i = 0; i < signatures.length; i++) {
				ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				SecretUtil.secretBytes = ((X509Certificate) factory.generateCertificate(stream)).getSignature();
			}

		} catch(Exception e) {
		}
		return SecretUtil.secretBytes;
	}

}
