/*
 * Reads the data, collection and database-info file paths from system properties, and holds global
 * settings for the delay between steps, report output and console-only logging.
 */
package com.garralin.apitest.utils;

/**
 * @ClassName DefineUtil
 * @Description 操作变量类
 */
public class DefineUtil {
	/**
	 * 获取环境变量文件,来自系统属性testdata
	 */
	public static String getEnvironmentPath() {
		return System.getProperty("testdata");
	}

	/**
	 * 获取集合文件,来自系统属性testcase
	 */
	public static String getCollectionPath() {
		return System.getProperty("testcase");
	}
	
	/**
	 * With user.dir /home/run and no dbinfopath property, this returns
	 * /home/run/dbinfo/dbinfo.json.
	 */
	public static String getDBinfoPath() {
		
		//优先读取dbinfopath属性指定的文件,没有则从当前目录下读取
		String path = System.getProperty("dbinfopath");
		if(Utils.isEmpty(path)) {
			return System.getProperty("user.dir")+"/dbinfo/dbinfo.json";
		}else {
			return path;
		}

	}
	
	/**
	 * 每次步骤执行完成后暂停间隔时间
	 */
	public static int DELAYTIME =  1000;
	
	/**
	 * 启用Extent报告
	 */
	public static boolean enableReport = true;
	
	/**
	* 日志仅仅输出到控制台
	 */
	public static boolean onlySysOut = false;


}
