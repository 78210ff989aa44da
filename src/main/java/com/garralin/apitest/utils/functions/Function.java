package com.garralin.apitest.utils.functions;

/**
 * Each function computes a string result and exposes its key.
 */
public interface Function {
	public abstract String execute(String[] args);
	public abstract String getReferenceKey();
}
