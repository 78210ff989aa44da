/*
 * Builds random strings of letters and digits from one shared java.util.Random.
 */
package com.garralin.apitest.utils;

import java.util.Random;

/**
 * @ClassName RandomUtil
 * @Description 随机数据工具类
 */
public class RandomUtil {
	
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static Random random = new Random();
	
	/**
	 * 获取指定长度的随机字符串,由字母和数字组成
	 * @param length
	 * @return
	 */
	public static String getRandomText(int length) {
		StringBuffer text = new StringBuffer();
		// Each position draws one of the 62 characters; a length of zero or below yields an empty
		// string.
		for (int i = 0; i < length; i++) {
			text.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return text.toString();
	}
}
