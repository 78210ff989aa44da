/*
 * Builds one HTML test report per run and keeps, for each thread, a chain of four node levels that
 * the result hook and log calls write into. The report is created when the class is first loaded,
 * so the testcase and testdata system properties must be set before then. Nodes must be created
 * top-down, starting with createlevel1Node, because each level reads its parent from the same
 * thread. afterMethod flushes the report after each result, and fomatReport2Local rewrites the
 * written file to point at local stylesheets and scripts.
 */
package com.garralin.apitest.utils;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;
import com.aventstack.extentreports.ResourceCDN;
import com.aventstack.extentreports.reporter.ExtentHtmlReporter;
import com.aventstack.extentreports.reporter.configuration.ChartLocation;
import com.aventstack.extentreports.reporter.configuration.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.testng.ITestResult;

public class ExtentManager {

	/**
	 * ThreadLocal keeps each thread's current nodes apart, so tests running in parallel add
	 * entries to their own branch.
	 */
	private static ThreadLocal<ExtentTest> level1Node = new ThreadLocal<>();
	private static ThreadLocal<ExtentTest> level2Node = new ThreadLocal<>();
	private static ThreadLocal<ExtentTest> level3Node = new ThreadLocal<>();
	private static ThreadLocal<ExtentTest> test = new ThreadLocal<>();

	private static ExtentReports extent = createInstance();
	private static String reportfile;

	public static ExtentReports getInstance() {

		if (extent == null) {
			createInstance();
		}
		return extent;
	}

	/**
	 * 创建报告,通过自定义CSS使默认报告只显示父节点,子节点单击展开
	 * 
	 * @return
	 */

	public static ExtentReports createInstance() {

		//避免报告生成在一个目录下重复覆盖,先预读取时间戳
		String timestamp = "";
		//优先读取Jenkins系统生成时间戳
		try {
			timestamp =System.getProperty("jenkins_timestamp");

		}catch (Exception e) {
		}
		
		// A missing or empty Jenkins timestamp falls back to the local time, so each run gets its
		// own file name.
		if("".equals(timestamp) || timestamp == null) {
			timestamp = Utils.time();	
		}
		//根据集合文件名自动生成不同目录
		String collectionName =  new File(DefineUtil.getCollectionPath().trim()).getName();  
		// The name is cut at its last dot: cases/login.json gives login, and the report path
		// becomes report/login/<env>/Report<timestamp>.html.
		collectionName =  collectionName.substring(0,collectionName.lastIndexOf("."));  
		
		Utils.createFloder("report/"+collectionName);//生成几次执行报告目录
		
		//变量文件可能为空,那么报告替换一个
		String envName = "无";
		
		// testdata must be set, even to an empty string, because trim is called on it; an empty
		// value names the folder 无.
		if (!Utils.isEmpty(DefineUtil.getEnvironmentPath().trim())) {
			envName =  new File(DefineUtil.getEnvironmentPath().trim()).getName();  
			envName =  envName.substring(0,envName.lastIndexOf("."));
		}
		Utils.createFloder("report/"+collectionName+"/"+envName);//生成几次执行报告目录 包含集合/集合+变量
		
		reportfile = "report/"+collectionName+"/"+envName+"/Report"+timestamp+".html";
		
		ExtentHtmlReporter htmlReporter = new ExtentHtmlReporter(reportfile);
		
		String coding = System.getProperty("file.encoding");//根据系统不同编码生成报告编码
		// For example, UTF-8 or utf8 selects UTF8, and any other encoding selects GBK.
		if(coding.toLowerCase().contains("utf") && coding.toLowerCase().contains("8")) {
			htmlReporter.config().setEncoding("UTF8");
		}else {
			htmlReporter.config().setEncoding("GBK");
		}
		
		
		htmlReporter.config().setDocumentTitle("【测试报告】— "+collectionName);
		htmlReporter.config().setReportName("【测试报告】— "+collectionName);
		htmlReporter.config().setTimeStampFormat("yyyy-MM-dd HH:mm:ss");

		htmlReporter.config().setChartVisibilityOnOpen(true);
		htmlReporter.config().setTestViewChartLocation(ChartLocation.BOTTOM);
		htmlReporter.config().setTheme(Theme.STANDARD);
		htmlReporter.config().setCSS(
				".node.level-1  ul{ display:none;} .node.level-1.active ul{display:block;}  .card-panel.environment  th:first-child{ width:30%;}");//只展开level-1级一个节点，其他节点都收缩
		
		htmlReporter.config().setJS("$(window).off(\"keydown\");");//去除键盘事件,否则无法键盘返回;
		htmlReporter.config().setResourceCDN(ResourceCDN.EXTENTREPORTS);
		extent = new ExtentReports();
		extent.attachReporter(htmlReporter);
		
		return extent;
	}

	public static void createlevel1Node(String nodename) {
		ExtentTest node = extent.createTest(nodename);
		level1Node.set(node);
	}

	public static void createlevel2Node(String nodename) {
		ExtentTest node = level1Node.get();
		// A null name reuses the parent node, so a level can be skipped and its children hang from
		// the level above.
		if (nodename != null) {
			node = level1Node.get().createNode(nodename);
		}
		level2Node.set(node);
	}

	public static void createlevel3Node(String nodename) {
		ExtentTest node = level2Node.get();
		if (nodename != null) {
			node = level2Node.get().createNode(nodename);
		}
		level3Node.set(node);
	}

	public static void createTestNode(String nodename) {
		// Needs createlevel3Node to have run on the same thread, or level3Node.get() is null.
		ExtentTest node = level3Node.get().createNode(nodename);
		test.set(node);
	}

	/**
	 * 按测试结果记录失败/跳过/通过信息到报告
	 * @param result
	 */
	public static void afterMethod(ITestResult result) {
		if (result.getStatus() == ITestResult.FAILURE) {
			String failmsg = "<font color=\"red\">"+result.getThrowable().getMessage();
			test.get().fail(failmsg);
		} else if (result.getStatus() == ITestResult.SKIP) {
			test.get().skip(result.getThrowable());
		} else {
			test.get().pass("Test passed");
		}
		// Flushing after each result writes the report so far to disk.
		extent.flush();
	}

	/**
	 * 添加debug方式日志
	 * 
	 * @param msg
	 */
	public static void log(String msg) {
		try {
			// Any exception, such as having no test node yet on this thread, is ignored, so
			// logging never fails a test.
			test.get().debug(msg);
		} catch (Exception e) {
			
		}
	}

	/**
	 * 将报告中的在线资源地址替换为本地路径
	 */
	public static void fomatReport2Local() {
		try {
			File file = new File(reportfile);
			byte[] fileContext = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(reportfile);
			in.read(fileContext);
			in.close();
			String str = new String(fileContext);
			
			// The relative paths climb from report/<collection>/<env>/ up to report/, so
			// report/css must hold these files.
			str	 = str.replace("https://fonts.googleapis.com/css?family=Source+Sans+Pro:400,600", 
					"../../css/css.css");
			
			str	 = str.replace("https://fonts.googleapis.com/icon?family=Material+Icons", 
					"../../css/icon.css");
			
			str	 = str.replace("http://extentreports.com/resx/dist/css/extent.css", 
					"../../css/extent.css");
			
			str	 = str.replace("http://extentreports.com/resx/dist/js/extent.js", 
					"../../css/extent.js");
			
			Document doc = Jsoup.parse(str);
			//修改解析后的标签属性为xml
			doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
			PrintWriter out = new PrintWriter(reportfile);
			out.write(doc.html().toCharArray());
			out.flush();
			out.close();
			
		} catch (Exception e) {
		}
	}
}
