/*
 * Runs each case parsed from a collection file as one TestNG invocation. The data provider loads
 * environment data and turns the collection into one-element rows. test_APITest sends the case's
 * HTTP request and applies its actions as checks on a GWAssert. A case can poll until a JSON path
 * matches, or be retried once after a failure. The instance counts consecutive failing cases, and
 * once that count passes seven every later case is skipped.
 */
package com.garralin.apitest;

import com.garralin.apitest.beans.ActionBean;
import com.garralin.apitest.beans.ExcuteItem;
import com.garralin.apitest.beans.ResponseBean;
import com.garralin.apitest.utils.ActionHelper;
import com.garralin.apitest.utils.DefineUtil;
import com.garralin.apitest.utils.EnvData;
import com.garralin.apitest.utils.GWAssert;
import com.garralin.apitest.utils.HttpHelper;
import com.garralin.apitest.utils.Log;
import com.garralin.apitest.utils.Utils;

import java.util.List;

import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class APITest extends BaseTest{

	private HttpHelper httpHelper;
	/**
	 * Counts consecutive failing cases. A passing case resets it to 0. A skipped case leaves it
	 * unchanged, because the skip is thrown before the update.
	 */
	private int countf = 0;
	
	/**
	 * One HttpHelper serves every request sent by this instance, including loop attempts and
	 * retries.
	 */
	public APITest(){
		httpHelper = new HttpHelper();
		initReport();
	}	
	
	@DataProvider(name = "MyDataProvider")
	public Object[][] dataprepare(){
		// Environment data is loaded again each time the provider runs, before the collection is
		// parsed.
		EnvData.initEnvData(DefineUtil.getEnvironmentPath());
		
		Object[][] item = null;
		try {
			item = excuteItemInTestNGWay(DefineUtil.getCollectionPath());
		} catch (Exception e) {
			Assert.fail("用例文件解析失败,"+e.getMessage());
		}
		
		return item;
	}
	
	@Test(dataProvider = "MyDataProvider") 
	public void test_APITest(ExcuteItem excuteItem) throws Exception{
		
		GWAssert gwAssert = new GWAssert();
		
		initReportNode(excuteItem.getFolderName(),excuteItem.getItemName());
		
		// The report node is created before this check, so a skipped case still appears in the
		// report. After eight failures in a row the count is 8, so this and every later case
		// throws SkipException.
		if(countf>7) {
			Log.done("连续失败8个用例，终止后续用例");
			throw new SkipException("连续失败8次，跳过后续用例");
		}			
		
		Log.done("开始执行用例:"+excuteItem.getItemName());
		
		// A "delaytime" property overwrites the shared DELAYTIME for this and later cases. This
		// runs outside the try, so a non-numeric value throws NumberFormatException out of the
		// test rather than being recorded on gwAssert.
		String delayTime = System.getProperty("delaytime");
		if(Utils.isEmpty(delayTime))
			Utils.waitm(DefineUtil.DELAYTIME);
		else {
			DefineUtil.DELAYTIME = Integer.parseInt(delayTime);
			Utils.waitm(DefineUtil.DELAYTIME);
		}
		
		// The request parts are built once and reused unchanged for every loop attempt and for the
		// retry.
		String method = excuteItem.getRequest().getMethod();
        String urlString = excuteItem.getRequest().getUrlAndFormat();
        String headerString = excuteItem.getRequest().getHeaderAndFormat();
        String bodyString = excuteItem.getRequest().getBodyAndFormat();
        
        try {	        	
        	String desString = excuteItem.getItemDes();
        	// A desc containing "loop" is read as colon-separated parts: [1] JSON path, [2]
        	// expected value, [3] attempt count. For example, "loop:$.status:done:6" sends up to 6
        	// requests, waiting between them. Fewer parts throws and is recorded as a failure. A
        	// missing desc is neither a loop nor a retry.
        	if(desString != null && desString.contains("loop")){
        		desString = Utils.replaceEnvDataAndFunction(desString);
        		String[] loopitems = desString.split(":");
        		String jsonpath = loopitems[1];
        		String expectValue = loopitems[2];
        		int loopCount = Integer.parseInt(loopitems[3]);
        		
        		ResponseBean response = null;
        		boolean islooptrue = false;
        		for (int i = 0; i < loopCount; i++) {
        			response =  httpHelper.sendRequest(urlString, method, headerString,bodyString);
        			String responseConent = response.getResponseContent();
        			
        			Log.done("循环请求，第"+(i+1)+"次");
        			Log.done("响应内容:"+responseConent);
        			if(Utils.isJosnValueMatch(responseConent, jsonpath, expectValue)) {
        				islooptrue = true;
        				break;
        			}
        			    			
        			// The wait also runs after the last unmatched attempt. The log below reports
        			// loopCount*5, so a count of 6 is logged as 30.
        			Utils.wait(5);
				}		
        		if(islooptrue)
        			Log.done("循环请求条件满足，循环结束");
        		else
        			Log.done("循环请求未满足，循环等待"+loopCount*5+"秒结束");
        		
        		// Actions run on the last response whether or not the condition matched. With a
        		// loop count of 0 no request is sent and response stays null.
        		List<ActionBean> list = excuteItem.getActionList();
				ActionHelper.action(list,response,gwAssert);		
        		        	
        	}
        	else {
        		ResponseBean response =  httpHelper.sendRequest(urlString, method, headerString,bodyString);
    			Log.done("响应内容:"+response.getResponseContent());
    			
    			List<ActionBean> list = excuteItem.getActionList();
				ActionHelper.action(list,response,gwAssert);	
				
				// The single retry checks on a fresh gwAssert, so the item's result follows the
				// retry; the first attempt's failures stay in the log.
				if(gwAssert.getFailCount() != 0  && desString != null && desString.contains("retry")) {
					gwAssert = new GWAssert();
					Utils.wait(5);
					Log.done("------------------retry----------------------");
					response =  httpHelper.sendRequest(urlString, method, headerString,bodyString);
	    			Log.done("响应内容:"+response.getResponseContent());
	    			
	    			list = excuteItem.getActionList();
					ActionHelper.action(list,response,gwAssert);	
				}
				
        	}       			
		} catch (Exception e) {
			// Any exception from parsing the desc, sending the request or running the actions
			// becomes a recorded failure. It therefore counts toward countf like a failed check.
			gwAssert.assertTrue(false, e.getMessage());
		}
		
		if(gwAssert.getFailCount() != 0)
        	countf++;
		else
			countf=0;
			
		// The collected failures are raised only after countf is updated, so if this throws, the
		// failure has still been counted.
		gwAssert.assertAll();
        	
	}
	
}
