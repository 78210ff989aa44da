/*
 * Trims the first argument, then deletes every match of each later argument in turn.
 */
package com.garralin.apitest.utils.functions;

public class RemoveStringFunction implements Function {

	@Override
	public String execute(String[] args) {
		int  len = args.length;
		String  str = args[0].trim();
		for(int i=1;i<len;i++) {
			// Each argument is a regular expression, so "." removes every character.
			str = str.replaceAll(args[i], "");
		}
		return str;
	}

	@Override
	public String getReferenceKey() {
		return "removeString";
	}

}
