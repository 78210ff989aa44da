/*
 * Adds two integer arguments, each trimmed before parsing, and returns the sum as text under the
 * key add.
 */
package com.garralin.apitest.utils.functions;

/**
 * 两个整数相加函数
 *
 */
public class AddFunction implements Function {

	
	@Override
	public String execute(String[] args) {
		int len = args.length;
		String str = "";
		// Any argument count other than two returns an empty string; ["3", " 4"] gives "7".
		if(len == 2) {
			int num1 = Integer.parseInt(args[0].trim());
			int num2 = Integer.parseInt(args[1].trim());
			str = num1+num2+"";
		}
		return str;
	}

	@Override
	public String getReferenceKey() {
		return "add";
	}

}
