/*
 * Returns the current epoch time in milliseconds as a decimal string, ignoring its arguments.
 */
package com.garralin.apitest.utils.functions;

/**
 * 获取毫秒时间戳
 *
 */
public class Timestamp implements Function {

	@Override
	public String execute(String[] args) {
		return System.currentTimeMillis()+"";
	}

	@Override
	public String getReferenceKey() {
		return "timestamp";
	}
	
}
