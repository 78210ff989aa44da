/*
 * Static logging helpers that send each message to log4j, the TestNG Reporter and ExtentManager
 * when DefineUtil.enableReport is set, and to standard output when DefineUtil.onlySysOut is set.
 * The two flags are checked independently, so both, one or neither path can run. pass and failed
 * add a [Pass] or [Fail] prefix everywhere and a colour in the report HTML. done adds [Done] only
 * in the report copies.
 */
package com.garralin.apitest.utils;

import org.apache.log4j.Logger;
import org.testng.Reporter;

public class Log {
	/**
	 * The constructor reassigns this static field, so no Log needs to be created before the static
	 * methods are used.
	 */
	private static Logger logger = Logger.getLogger("");

	public Log() {
		logger = Logger.getLogger("");
	}
	public static void done(String message) {
		String msg="";
		// Messages over 500 characters are cut down: a 600-character message keeps its first 499
		// characters followed by "......".
		if(message.length()>500) {
			msg = message.substring(0,499)+"......";
		}else {
			msg = message;
		}
		if(DefineUtil.enableReport) {
			String formatMessage = "[Done] "+ msg ;
			logger.info(msg);
			Reporter.log(formatMessage+"<br>");
			// Reporter gets the raw text, while the ExtentManager copy has < and > escaped, so
			// markup in the message shows there as text.
			formatMessage = formatMessage.replaceAll( "<" , "&lt;").replaceAll( ">" , "&gt;" );
			ExtentManager.log(formatMessage);
		}
		if(DefineUtil.onlySysOut)
			System.out.println(msg);
	}
	public static void failed(String message) {
		String msg="";
		if(message.length()>500) {
			msg = message.substring(0,499)+"......";
		}else {
			msg = message;
		}
		String formatMessage = "[Fail] "+ msg ;
		if(DefineUtil.enableReport) {
			logger.info(formatMessage);
			Reporter.log("<font color=\"red\">"+formatMessage+"</font><br>");
			// Escaping happens before the font tag is added, so the colour markup itself still
			// renders in the ExtentManager output.
			formatMessage = formatMessage.replaceAll( "<" , "&lt;").replaceAll( ">" , "&gt;" );
			ExtentManager.log("<font color=\"red\">"+formatMessage+"</font>");
		}
		if(DefineUtil.onlySysOut)
			System.out.println(formatMessage);
	}
	public static void pass(String message) {
		
		String msg="";
		if(message.length()>500) {
			msg = message.substring(0,499)+"......";
		}else {
			msg = message;
		}
		String formatMessage = "[Pass] "+ msg ;
		if(DefineUtil.enableReport) {
			logger.info(formatMessage);
			Reporter.log("<font color=\"blue\">"+formatMessage+"</font><br>");
			formatMessage = formatMessage.replaceAll( "<" , "&lt;").replaceAll( ">" , "&gt;" );
			ExtentManager.log("<font color=\"blue\">"+formatMessage+"</font>");
		}
		if(DefineUtil.onlySysOut)
			System.out.println(formatMessage);
	}

}
