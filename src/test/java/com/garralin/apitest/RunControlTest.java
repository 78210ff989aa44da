package com.garralin.apitest;

import static com.garralin.apitest.TestSupport.*;
import static org.testng.Assert.*;

import com.garralin.apitest.utils.DefineUtil;

import java.util.ArrayList;
import java.util.List;

import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;

/** Jobs 14-17 through APITest under TestNG, and the collection errors BaseTest rejects. */
public class RunControlTest {

	static final String COUNT = "{'raw':'{{base}}/count'}";

	static String verify(String type, String content, String expected) {
		return "[" + action("verify", type, content, expected) + "]";
	}

	/** Job 14: resends until the value matches and stops there; fails when it never matches. */
	@Test
	public void loopResendsUntilMatch() throws Exception {
		count = 0;
		TestListenerAdapter result = run("loop", env("loopenv", ""), item("l", "loop:$.n:2:5", "GET", COUNT, "[]", null, verify("jsonpath", "$.n", "2")));
		assertEquals(result.getPassedTests().size(), 1);
		assertEquals(count, 2);
		count = 0;
		result = run("loop", env("loopenv", ""), item("l", "loop:$.n:9:1", "GET", COUNT, "[]", null, verify("jsonpath", "$.n", "9")));
		assertEquals(result.getFailedTests().size(), 1);
		assertEquals(count, 1);
	}

	/** Job 15: a desc with retry sends once more after a failed check, and only then; the retry decides the result. */
	@Test
	public void retrySendsOnceMoreAfterFailure() throws Exception {
		count = 0;
		TestListenerAdapter result = run("retry", env("retryenv", ""), item("r", "retry", "GET", COUNT, "[]", null, verify("jsonpath", "$.n", "2")));
		assertEquals(count, 2);
		assertEquals(result.getPassedTests().size(), 1);
		count = 0;
		run("retry", env("retryenv", ""), item("r", "retry", "GET", COUNT, "[]", null, verify("jsonpath", "$.n", "1")));
		assertEquals(count, 1);
		count = 0;
		result = run("retry", env("retryenv", ""), item("r", "retry", "GET", COUNT, "[]", null, verify("jsonpath", "$.n", "9")));
		assertEquals(count, 2);
		assertEquals(result.getFailedTests().size(), 1);
	}

	/** Job 16: after 8 failures in a row the rest is skipped; a pass resets the count. */
	@Test
	public void skipsAfterEightFailuresInARow() throws Exception {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 17; i++)
			items.add(item("i" + i, "", "GET", "{'raw':'{{base}}/echo'}", "[]", null, verify("responsecode", "", i == 7 ? "200" : "500")));
		TestListenerAdapter result = run("skip", env("skipenv", ""), items.toArray(new String[0]));
		assertEquals(result.getPassedTests().size(), 1);
		assertEquals(result.getFailedTests().size(), 15);
		assertEquals(result.getSkippedTests().size(), 1);
	}

	/** Job 17: -Ddelaytime sets the pause before each request. */
	@Test
	public void delaytimeSetsThePause() throws Exception {
		System.setProperty("delaytime", "1500");
		try {
			long start = System.currentTimeMillis();
			run("delay", env("delayenv", ""), item("d", "", "GET", "{'raw':'{{base}}/echo'}", "[]", null, "[]"));
			assertTrue(System.currentTimeMillis() - start >= 1500);
			assertEquals(DefineUtil.DELAYTIME, 1500);
		} finally {
			System.setProperty("delaytime", "0");
		}
	}

	/** The message a collection of these items in folder f is rejected with; "[]" alone is a collection without items. */
	static String parseError(String items) {
		try {
			new BaseTest().excuteItemInTestNGWay(write("bad.json", "{'item':" + (items.equals("[]") ? items : "[{'name':'f','item':" + items + "}]") + "}"));
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/** A collection without items, or a request without isrun, name, url or method, is rejected; isrun false is left out. */
	@Test
	public void rejectsIncompleteCollections() throws Exception {
		assertEquals(parseError("[]"), "未找到文件中包含执行项");
		assertEquals(parseError("[{'name':'a','request':{'method':'GET','url':{'raw':'u'}}}]"), "获取是否执行失败");
		assertEquals(parseError("[{'isrun':true,'request':{'method':'GET','url':{'raw':'u'}}}]"), "获取执行项名称失败");
		assertEquals(parseError("[{'isrun':true,'name':'a','request':{'url':{'raw':'u'}}}]"), "aURL或请求方式获取失败");
		assertEquals(parseError("[{'isrun':true,'name':'a','request':{'method':'GET'}}]"), "aURL或请求方式获取失败");
		Object[][] items = new BaseTest().excuteItemInTestNGWay(write("some.json", "{'item':[{'name':'f','item':["
				+ item("off", "", "GET", "{'raw':'u'}", "[]", null, "[]").replace("true", "false") + ","
				+ item("on", "", "GET", "{'raw':'u'}", "[]", null, "[]") + "]}]}"));
		assertEquals(items.length, 1);
		assertEquals(((com.garralin.apitest.beans.ExcuteItem) items[0][0]).getItemName(), "on");
	}
}
