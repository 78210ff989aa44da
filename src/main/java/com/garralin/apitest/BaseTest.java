/*
 * Base for collection-driven tests. It configures log4j, flattens a nested JSON collection into
 * ExcuteItem rows for a TestNG data provider, and keeps a three-level report tree through
 * ExtentManager. excuteItemInTestNGWay starts a fresh items list and fills it through the
 * recursive addItemArrayToExecuteItem, which gives each case its slash-joined folder path.
 * initReportNode later splits that path to place the case's test node. The level name fields
 * remember the last folder seen at each depth.
 */
package com.garralin.apitest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.apitest.beans.ActionBean;
import com.garralin.apitest.beans.ExcuteItem;
import com.garralin.apitest.beans.RequestBean;
import com.garralin.apitest.utils.ExtentManager;
import com.garralin.apitest.utils.Log;
import com.garralin.apitest.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.AfterSuite;

public class BaseTest {
	
	public BaseTest(){
		// Uses log4j.properties from the parent of the working directory when it exists, found
		// through a backslash-separated path. Otherwise it uses the file in the working directory.
		if(Utils.isFileExist(System.getProperty("user.dir") + "\\..\\log4j.properties"))
			PropertyConfigurator.configure(System.getProperty("user.dir") + "\\..\\log4j.properties");
		else
			PropertyConfigurator.configure(System.getProperty("user.dir") + "/log4j.properties");
	}
	
	/**
	 * Null until excuteItemInTestNGWay creates it, so addItemArrayToExecuteItem must not be called
	 * before that or its add throws NullPointerException.
	 */
	private  ArrayList<Object> items = null;
	
	/**
	 * 解析json文件，将用例转成TestNg的对象数组
	 */
	public  Object[][] excuteItemInTestNGWay(String excuteJson) throws Exception{
		
		String fileString = Utils.readFile(excuteJson);
		JSONObject jsonObject = JSONObject.parseObject(fileString);
		// A collection without a non-empty top-level "item" array throws, and the provider turns
		// that into a failure.
		JSONArray itemArray = jsonObject.getJSONArray("item");
		if(itemArray != null && itemArray.size()>0){
			items = new ArrayList<Object>();
			addItemArrayToExecuteItem(itemArray,"","");		
			
			int length = items.size();
			// Each row holds one ExcuteItem to match the test method's single parameter, so three
			// runnable cases give a 3x1 array. If every case has "isrun" false, the array is empty
			// and no test runs.
			Object[][] testdata = new Object[length][1];
			for (int i=0; i<length; i++) {
				testdata[i][0] = items.get(i);
			}
			Log.done("完成解析测试用例文件:"+excuteJson);
			return testdata;
		}
		else{
			throw new Exception("未找到文件中包含执行项");
		}
	}
	
	public  void addItemArrayToExecuteItem(JSONArray itemArray,String parentFolderName,String parentFolderDesc) throws Exception{
		if(itemArray == null || itemArray.size()==0)
			return;
		
		for (int i = 0; i < itemArray.size(); i++) {
			// An entry with a non-empty "request" is a case. Any other entry is a folder whose
			// "item" array is walked recursively, and a folder with no children adds nothing.
			String requestString = itemArray.getJSONObject(i).getString("request");
			if(Utils.isNotEmpty(requestString)){
				
				boolean isRun = true;
				try {
					// getBoolean returns null for a missing key, and unboxing that null throws.
					// One case without "isrun" therefore aborts the whole parse.
					isRun = itemArray.getJSONObject(i).getBoolean("isrun");
				} catch (Exception e) {
					throw new Exception("获取是否执行失败");
				}
				if(!isRun)
					continue;
				
				String itemName = itemArray.getJSONObject(i).getString("name");
				if(itemName==null)
					throw new Exception("获取执行项名称失败");
				
				// The desc may be null. The runner checks for null before looking for "loop" or
				// "retry".
				String itemDes = itemArray.getJSONObject(i).getString("desc");				
				
				RequestBean requestBean = JSONObject.parseObject(requestString, RequestBean.class);
				if(Utils.isEmpty(requestBean.getUrl()) || Utils.isEmpty(requestBean.getMethod()))
					throw new Exception(itemName+"URL或请求方式获取失败");
				
				String actionString = itemArray.getJSONObject(i).getString("action");
				List<ActionBean> actionList = JSONObject.parseArray(actionString, ActionBean.class);
				ExcuteItem excuteItem = new ExcuteItem();
				excuteItem.setFolderName(parentFolderName);
				excuteItem.setFolderDes(parentFolderDesc);
				excuteItem.setItemName(itemName);
				excuteItem.setItemDes(itemDes);
				excuteItem.setRequest(requestBean);
				excuteItem.setActionList(actionList);
				items.add(excuteItem);				
			}
			else{
				JSONArray itemChildArray = itemArray.getJSONObject(i).getJSONArray("item");
				if(itemChildArray != null && itemChildArray.size()>0){
					// Each level appends its name and a slash, so a case in folder B inside A gets
					// "A/B/" and a top-level case gets "". Only the nearest folder's desc is
					// passed down.
					String parentFolderNameNew = parentFolderName + itemArray.getJSONObject(i).getString("name") + "/";
					String parentFolderDescNew = itemArray.getJSONObject(i).getString("desc");
					addItemArrayToExecuteItem(itemChildArray,parentFolderNameNew,parentFolderDescNew);
				}			
			}		
		}
	}
	
	@AfterSuite
	public void afterSuite(){
		// Runs once after all cases, after the per-method results have gone to ExtentManager.
		ExtentManager.fomatReport2Local();
	}
	
	@AfterMethod
	public void afterMethod(ITestResult result){
	    ExtentManager.afterMethod(result);
	}	
	
	private String level1Name = "";
	private String level2Name = "";
	private String level3Name = "";
	
	public void initReport(){		
		ExtentManager.createInstance();
	}
	
	/**
	 * split drops trailing empty strings, so "A/B/" gives two parts. A top-level case's "" gives
	 * one empty part and lands under a level-1 node named "". A path with more than three parts
	 * matches no branch and gets no test node.
	 */
	public void initReportNode(String treeNodeName,String itemNodeName){						
		String[] nodes = treeNodeName.split("/");
		if(nodes.length==1){
		   	// A node is recreated only when the name differs from the previous item at the same
		   	// level. Items must therefore arrive grouped by folder, as the recursive walk delivers
		   	// them. A level left out is set to "", so the next folder at that level gets a new
		   	// node.
		   	if(!nodes[0].equals(level1Name)){
		   		level1Name = nodes[0];ExtentManager.createlevel1Node(nodes[0]);
		   	}
		   	level2Name = "";level3Name = "";
		   	ExtentManager.createlevel2Node(null);
		   	ExtentManager.createlevel3Node(null);
		   	ExtentManager.createTestNode("<img src='../../css/request.png' alt='请求' align='absbottom' width='19' height='19'></img>" + itemNodeName);
		}
		if(nodes.length==2){
		   	if(!nodes[0].equals(level1Name)){
		   		// Clearing level2Name makes a level-2 node be recreated under the new level-1 node
		   		// even when the name repeats, as with "A/X/" followed by "B/X/".
		   		level1Name = nodes[0];ExtentManager.createlevel1Node(nodes[0]);level2Name = "";
		   	}
		   	if(!nodes[1].equals(level2Name)){
		   		level2Name = nodes[1];ExtentManager.createlevel2Node("<img src='../../css/folder.png' alt='文件夹' align='absbottom' width='19' height='19'></img>" +nodes[1]);
		   	}
		   	level3Name = "";
		   	ExtentManager.createlevel3Node(null);
		   	ExtentManager.createTestNode("<img src='../../css/request.png' alt='请求' align='absbottom' width='19' height='19'></img>" + itemNodeName);
		}
		if(nodes.length==3){
		   	if(!nodes[0].equals(level1Name)){
		   		level1Name = nodes[0];ExtentManager.createlevel1Node(nodes[0]);level2Name = "";
		   	}
		   	if(!nodes[1].equals(level2Name)){
		   		level2Name = nodes[1];ExtentManager.createlevel2Node("<img src='../../css/folder.png' alt='文件夹' align='absbottom' width='19' height='19'></img>" +nodes[1]);level3Name = "";
		   	}
		   	if(!nodes[2].equals(level3Name)){
		   		level3Name = nodes[2];ExtentManager.createlevel3Node("<img src='../../css/folder.png' alt='文件夹' align='absbottom' width='19' height='19'></img>" +nodes[2]);
		   	}
		   	ExtentManager.createTestNode("<img src='../../css/request.png' alt='请求' align='absbottom' width='19' height='19'></img>" + itemNodeName);
		}																									
	}
}
