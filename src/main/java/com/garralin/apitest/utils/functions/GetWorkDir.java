/*
 * Returns the testfilepath system property if set, otherwise user.dir with backslashes turned into
 * forward slashes.
 */
package com.garralin.apitest.utils.functions;

public class GetWorkDir implements Function {

	@Override
	public String execute(String[] args) {
        String dir = System.getProperty("testfilepath");
        if(dir != null) {
        	return dir;
        }
		// Only this fallback is normalised; testfilepath is returned unchanged.
		dir = System.getProperty("user.dir").replace("\\", "/");
		return dir;
	}

	@Override
	public String getReferenceKey() {
		return "getWorkDir";
	}

}
