/*
 * Holds test variables in memory as a JSON object whose "values" array lists items with key, value
 * and enabled fields, loaded from one file by initEnvData. initEnvData must run before the get and
 * set methods, because envData starts null. Two separate objects are parsed from the same text:
 * envData is read and changed by every get and set, while jsonData mirrors the file and is written
 * back only when an enabled variable changes.
 */
package com.garralin.apitest.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * @ClassName EnvData
 * @Description 环境变量类:保存环境变量值
 */
public class EnvData {
	/**
	 * 存放环境变量的json对象
	 */
	private static JSONObject envData;
	
	private static JSONObject jsonData;
	private static String jsonPath = "";
	
	public static void initEnvData(String envJson) {
		jsonPath = envJson;
		try {
			String fileString = Utils.readFile(envJson);
			envData = JSONObject.parseObject(fileString);
			jsonData = JSONObject.parseObject(fileString);
			Log.done("完成解析测试数据文件:"+envJson);
		}catch (Exception e) {
		
			if(Utils.isEmpty(envJson)) {
				Log.done("无测试数据参与测试");
			}else {
				Log.done("使用临时数据文件,指定数据文件解析失败:"+envJson);
			}
			// Only envData is reset here; jsonData keeps whatever it held, which is null on a
			// first call.
			envData = JSONObject.parseObject("{\"values\": []}");//为空对象
		}
	}
	
	
	/**
	 * 设置单个环境变量值
	 * @param key
	 * @param value
	 */
	public static void setEnvData(String key,String value) {
		JSONArray itemsArray = envData.getJSONArray("values");
		if (itemsArray!=null) {
			boolean isenabled = false;
			boolean isfind = false;
			int itemsize = itemsArray.size();
			for (int i = 0; i < itemsize; i++) { 
				String jsonkey = itemsArray.getJSONObject(i).getString("key");
				if(key.equals(jsonkey)) {
					itemsArray.getJSONObject(i).put("value",value);//更新value值
					isenabled = itemsArray.getJSONObject(i).getBoolean("enabled");
					isfind = true;
					break;
				}
			}
			//新变量加入环境数据,不启用
			if(!isfind) {
				JSONObject newitem = new JSONObject();
				newitem.put("key", String.valueOf(key));
				newitem.put("value", String.valueOf(value));
				newitem.put("enabled", false);
				newitem.put("type", "text");
				itemsArray.add(newitem);
			}
			envData.put("values", itemsArray);
			//如果当前环境变量值设置正在使用，那么次环境变量文件跟随修改;否则不跟随修改
			if(isenabled) {
				//同步更新环境文件
				JSONArray jsonArray = jsonData.getJSONArray("values");
				//修改文件中key值
				for(int i=0;i<jsonArray.size();i++) {
					
					String jsonkey = jsonArray.getJSONObject(i).getString("key");
					if(key.equals(jsonkey)) {
						jsonData.getJSONArray("values").getJSONObject(i).put("value",value);
						break;
					}	
				}
				// Writes the file copy, not envData, so new keys and changes to disabled variables
				// stay in memory only; setting an enabled key such as token updates both copies
				// and rewrites the file.
				Utils.writeFile(JSON.toJSONString(jsonData,true), jsonPath);
			}
			
		}
	}
	
	
	/**
	 * 获取制定单个变量值
	 * @param key
	 * @return
	 */
	public static String getEnvData(String key) {
		JSONArray itemsArray = envData.getJSONArray("values");
		String value = null;
		if (itemsArray!=null) {
			int itemsize = itemsArray.size();
			for (int i = 0; i < itemsize; i++) { 
				String jsonkey = itemsArray.getJSONObject(i).getString("key");
				// Keys are compared exactly and case-sensitively, and the first item with that key
				// wins.
				if(key.equals(jsonkey)) {
					value = itemsArray.getJSONObject(i).getString("value");
					break;
				}
			}
		}
		// A missing key logs a failure but returns null instead of throwing.
		if (value == null) {
			Log.failed("变量［"+key+"］在变量文件中未找到,或先前步骤未对该变量赋值");
		}
		return value;
	}
}
