/*
 * Returns a new random version 4 UUID string, ignoring its arguments, under key randomUUID.
 */
package com.garralin.apitest.utils.functions;

import java.util.UUID;

/**
 * 获取随机的UUID
 *
 */
public class RandomUUID implements Function {

	@Override
	public String execute(String[] args) {
		UUID  uuid = UUID.randomUUID();
		return uuid.toString();
	}

	@Override
	public String getReferenceKey() {
		return "randomUUID";
	}

}
