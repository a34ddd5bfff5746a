/*
 * Checks that accept null input: one for e-mail format by regex and one for a null or empty map.
 */
package com.jalletix.bluetoothobu.utils;

import java.util.Map;
import java.util.regex.Pattern;

public class CheckUtil {

	/**
	 * Needs word characters, dots, plus or minus before @, and a domain with at least one dot;
	 * matches() requires the whole string to fit.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 是否为邮箱格式
	 */
	public static boolean isEmailFormat(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
