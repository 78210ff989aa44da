/*
 * Wraps a TestNG SoftAssert so that each check writes a pass or fail line through Log and records
 * the result without stopping the test. Failures are also counted in failCount. Callers run any
 * number of assert methods on one instance and then call assertAll once at the end. That is where
 * the soft assertion throws if any recorded check failed, while getFailCount gives the same tally
 * as a number.
 */
package com.garralin.apitest.utils;

import java.io.File;

import org.testng.asserts.SoftAssert;

public class GWAssert {
	private SoftAssert softassert ;
	/**
	 * Increased once for each failed check in every assert method and never reset, so one instance
	 * keeps counting for its whole lifetime.
	 */
	private int failCount=0;
	public GWAssert(){
		softassert= new SoftAssert();
	}
	
	public void assertContains(String webcontent,String containstring,String msg) {
      	String resultmsg = msg;
		// Substring test only: an empty containstring always passes, because every string contains
		// the empty string.
		if(webcontent.contains(containstring)) {
			Log.pass(resultmsg);
			softassert.assertTrue(true, resultmsg);
		}else {
			Log.failed(resultmsg);
			softassert.assertTrue(false, resultmsg); 
			failCount++;
		}
	}
	
	public void assertEquals(String actual,String expected,String msg) {
		String resultmsg="";
		// Calling equals on expected means a null actual just fails, while a null expected throws
		// NullPointerException before anything is logged.
		if(expected.equals(actual)) {
			resultmsg =msg+",验证值相等通过";
			Log.pass(resultmsg);
			softassert.assertTrue(true, resultmsg);
		}else {
			resultmsg =msg+",验证值相等不通过";
			Log.failed(resultmsg);
			softassert.assertTrue(false, resultmsg); 
			failCount++;
		}
	}
	
	public void assertNotNull(String actual,String msg){
		String resultmsg="";
		// Null, empty and whitespace-only strings all fail; for example "  " trims to "" and is
		// reported as empty.
		if(actual==null||actual.trim().equals("")) {
			resultmsg =msg+",字符串为空";
			Log.failed(resultmsg);
			softassert.assertTrue(false, resultmsg); 
			failCount++;
		}else {
			resultmsg =msg+",字符串为:"+actual;
			Log.pass(resultmsg);
			softassert.assertTrue(true, resultmsg);
		}
	}
	
	public void assertEquals(int actual,int expected,String msg) {
		String resultmsg="";
		if(actual==expected) {
			resultmsg =msg+",验证值相等通过";
			Log.pass(resultmsg);
			softassert.assertTrue(true, resultmsg);
		}else {
			resultmsg =msg+",验证值相等不通过";
			Log.failed(resultmsg);
			softassert.assertTrue(false, resultmsg); 
			failCount++;
		}
	}

	public void assertFile(File actualFile ,File expectedFile,String msg){
			String resultmsg="";
			String actualmd5=Utils.getFileMD5(actualFile);
			String expectedmd5=Utils.getFileMD5(expectedFile);
			
			// Passes when the strings that Utils.getFileMD5 returns for the two files are equal.
			if(actualmd5.equals(expectedmd5)) {
				resultmsg =msg+",返回内容与文件一致";
				Log.pass(resultmsg);
				softassert.assertTrue(true, resultmsg);
			}else {
				resultmsg =msg+",返回内容与文件不一致";
				Log.failed(resultmsg);
				softassert.assertTrue(false, resultmsg); 
				failCount++;
			}
	}
	
	public void assertTrue(boolean actual,String msg) {
		if(actual) {
			Log.pass(msg);
			softassert.assertTrue(true, msg);
		}else {
			Log.failed(msg);
			softassert.assertTrue(false, msg); 
			failCount++;
		}
	}
	
	public void assertFalse(boolean actual,String msg) {
		if(!actual) {
			Log.pass(msg);
			softassert.assertTrue(true);
		}else {
			Log.failed(msg);
			softassert.assertTrue(false);
			failCount++;
		}
	}
	
	/**
	 * Throws the accumulated AssertionError if any recorded check failed. Nothing earlier stops
	 * the test, so this must be called after the last check.
	 */
	public void assertAll() {
		softassert.assertAll();
	}
	
	public int getFailCount() {
		return failCount;
	}
	
}
