/*
 * Contract for named text functions: execute maps string arguments to a string result.
 */
package com.garralin.apitest.utils.functions;

public interface Function {
	String execute(String[] args);
	String getReferenceKey();
}
