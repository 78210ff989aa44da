package com.garralin.apitest;

import static com.garralin.apitest.TestSupport.*;
import static org.testng.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.testng.annotations.Test;

public class DebugTestTest {

	/** Runs DebugTest.main with the given properties and returns what it printed. */
	static String debug(String testcase, String testdata, String login) {
		System.setProperty("testcase", testcase);
		System.setProperty("testdata", testdata);
		System.setProperty("login", login);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DebugTest.main(new String[0]);
		} catch (AssertionError e) {
			// a failed check ends main with the checks' assertion
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Job 2: logs in, sends the request and prints status, headers, body and each check. */
	@Test
	public void debugsOneRequest() throws Exception {
		String env = env("debugenv", "");
		String login = write("debuglogin.json", item("login", "", "POST", "{'raw':'{{base}}/echo'}", "[]", null, "[]"));
		String request = write("debugrequest.json", item("r", "", "GET", "{'raw':'{{base}}/echo'}", "[{'key':'k','value':'v'}]", null,
				"[{'actiontype':'verify','conditiontype':'jsonpath','conditioncontent':'$.headers.k','expectresult':'v'}]"));
		String printed = debug(request, env, login);
		assertTrue(printed.contains("响应码:200"), printed);
		assertTrue(printed.contains("Content-type:application/json"), printed);
		assertTrue(printed.contains("响应内容:{\"method\":\"GET\""), printed);
		assertTrue(printed.contains("[Pass] 接口验证：根据jsonpath【$.headers.k】"), printed);
	}

	/** Job 2: a one-line cause when the data, the login or the request fails. */
	@Test
	public void debugNamesTheFailingPart() throws Exception {
		String env = env("debugenv", "");
		String missing = DIR + "/missing.json";
		assertTrue(debug(missing, env, "").contains("调试失败:接口执行异常"));
		assertTrue(debug(missing, env, missing).contains("调试失败:调用登录接口执行错误"));
	}
}
