/*
 * Returns random text from RandomUtil with length six unless the first argument gives another
 * length.
 */
package com.garralin.apitest.utils.functions;

import com.garralin.apitest.utils.RandomUtil;
import com.garralin.apitest.utils.Utils;

public class RandomTextFunction implements Function {

	@Override
	public String execute(String[] args) {
		int  length = 6;
		// args needs at least one element, and a non-numeric value throws NumberFormatException.
		if(Utils.isNotEmpty(args[0])) {
			length = Integer.valueOf(args[0]);
		}
		return RandomUtil.getRandomText(length);
	}

	@Override
	public String getReferenceKey() {
		return "randomText";
	}

}
