/*
 * Debugs one case file from the command line. The file paths come from the "testcase", "testdata"
 * and "login" system properties. It loads environment data, optionally sends a login request
 * first, then sends the case request, logs its status, headers and body, and runs its actions as
 * checks with reporting turned off. flag records the stage reached, so the catch block can log
 * which stage an Exception came from instead of rethrowing it.
 */
package com.garralin.apitest;

import com.alibaba.fastjson.JSONObject;
import com.garralin.apitest.beans.ActionBean;
import com.garralin.apitest.beans.RequestBean;
import com.garralin.apitest.beans.ResponseBean;
import com.garralin.apitest.utils.ActionHelper;
import com.garralin.apitest.utils.DefineUtil;
import com.garralin.apitest.utils.EnvData;
import com.garralin.apitest.utils.GWAssert;
import com.garralin.apitest.utils.HttpHelper;
import com.garralin.apitest.utils.Log;
import com.garralin.apitest.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.apache.log4j.PropertyConfigurator;

public class DebugTest {
	
	/**
	 * Static because main uses it without creating an instance. The login and the case request go
	 * through the same HttpHelper.
	 */
	private static HttpHelper httpHelper ;
	
	public DebugTest(){
		httpHelper = new HttpHelper();
		DefineUtil.enableReport = false;
	}
	
	public static void main( String[] args ){
		// flag only ever increases, so the catch block names the last stage that was started.
		int flag = 0;//0:数据,1:登录,2:请求及校验。根据flag标识来区分错误原因
		try {
			PropertyConfigurator.configure(System.getProperty("user.dir") + "/log4j.properties");
			
			httpHelper = new HttpHelper();
			DefineUtil.enableReport = false;
			
			String debugCasePath= System.getProperty("testcase");
			String testDataPath = System.getProperty("testdata");
			String loginCasePath = System.getProperty("login");
			
			EnvData.initEnvData(testDataPath);
			
			// An empty or absent "login" property skips login.
			if(Utils.isNotEmpty(loginCasePath)){
				flag = 1;
				//登录
				String loginJson = Utils.readFile(loginCasePath);
				JSONObject jsonObject  = JSONObject.parseObject(loginJson);
				String requestString = jsonObject.getString("request");				
				RequestBean requestBean = JSONObject.parseObject(requestString, RequestBean.class);					
				String method = requestBean.getMethod();
				String urlString = requestBean.getUrlAndFormat();
				String headerString = requestBean.getHeaderAndFormat();
	            String bodyString = requestBean.getBodyAndFormat();
	            // The login response is discarded. Only an exception from this stage matters, and
	            // it is reported as a login failure.
	            httpHelper.sendRequest(urlString, method, headerString,bodyString);     
			}
			
			flag = 2;
			DefineUtil.onlySysOut = true;
			GWAssert gwAssert = new GWAssert();
			String debugJson = Utils.readFile(debugCasePath);
			JSONObject jsonObject  = JSONObject.parseObject(debugJson);
			
			//请求
			String requestString = jsonObject.getString("request");	
			Log.done("----- Request ------------------------------------------------------------------");
			
			RequestBean requestBean = JSONObject.parseObject(requestString, RequestBean.class);						
	        String method = requestBean.getMethod();
	        String urlString = requestBean.getUrlAndFormat();
	        String headerString = requestBean.getHeaderAndFormat();
	        String bodyString = requestBean.getBodyAndFormat();
	        ResponseBean response =  httpHelper.sendRequest(urlString, method, headerString,bodyString);        
		        
			Log.done("----- Response -----------------------------------------------------------------");		
	        Log.done("响应码:"+response.getStatusCode());
	        Header[] header = response.getAllHeader();
	        // Every response header is logged as name:value before the body.
	        for(int i=0;i<header.length;i++){
	        	Log.done(header[i].getName()+":"+header[i].getValue());
	        }

	        Log.done("响应内容:"+response.getResponseContent());
	        
	        //校验
	        String actionString = jsonObject.getString("action");
			List<ActionBean> list = JSONObject.parseArray(actionString, ActionBean.class);				
			
			// The Verify heading is logged only when the case has actions.
			if(list.size()!=0)
				Log.done("----- Verify -------------------------------------------------------------------");
			
			ActionHelper.action(list,response,gwAssert);	
			gwAssert.assertAll();
		        	
		} catch (Exception e) {
			// Forces console-only output so the failure message is printed the same way even when
			// the error happened before stage 2 set the flag.
			DefineUtil.onlySysOut = true;
			if(flag==1)
				Log.done("调试失败:调用登录接口执行错误,请检查登录接口请求路径及请求参数.");
			else if(flag==2)
				Log.done("调试失败:接口执行异常,请检查请求路径及请求参数.");
			else
				Log.done("调试失败:数据异常.");
		}
	}
}
