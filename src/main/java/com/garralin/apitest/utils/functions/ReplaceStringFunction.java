/*
 * Replaces regex matches of the second argument with the third inside the first, returning null
 * unless exactly three arguments arrive.
 */
package com.garralin.apitest.utils.functions;

public class ReplaceStringFunction implements Function {

	@Override
	public String execute(String[] args) {
		int len = args.length;
		if(len == 3) {
			String allstr = args[0];
			String oldstr = args[1];
			String newstr = args[2];
			// In the replacement, $ and backslash have special meaning.
			allstr = allstr.replaceAll(oldstr, newstr);
			return allstr;
		}
		return null;
	}

	@Override
	public String getReferenceKey() {
		return "replaceString";
	}
	

}
