/*
 * Checks saved variables, {{name}} replacement and {{__key(args)}} functions against TestSupport's
 * local echo server. The first two tests write an environment file, run a collection through
 * TestNG and APITest, and count passes; the saving test also reads the environment file back.
 * callsFunctions skips TestNG: it loads the environment itself, builds a RequestBean, sends it
 * with HttpHelper and reads back the body the server echoes. All three tests share TestSupport's
 * static server and payload.
 */
package com.garralin.apitest;

import static com.garralin.apitest.TestSupport.*;
import static org.testng.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.garralin.apitest.beans.RequestBean;
import com.garralin.apitest.utils.EnvData;
import com.garralin.apitest.utils.HttpHelper;
import com.garralin.apitest.utils.Utils;

import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;

/** Jobs 11, 18 and 19: saved variables, {{name}} and {{__key(args)}}. */
public class VariableTest {

	static final String ECHO = "{'raw':'{{base}}/echo'}";

	/** Job 11: each kind of save feeds the next request; an enabled variable is written back to the environment file, a new one is not. */
	@Test
	public void savesVariablesForLaterRequests() throws Exception {
		String env = env("saveenv", ",{'key':'a','value':'old','enabled':true}");
		// /payload answers the static payload, so it must be set before the run; the href saved
		// from it is "/x".
		payload = "<html><body><a href=\"/x\">link</a></body></html>".getBytes();
		// Items run in order, and each save feeds the next: x is "/x", a is the echoed header h
		// ("hello"), b is the regex match of "hel+o" ("hello") and c is the content-type header
		// ("application/json").
		TestListenerAdapter result = run("save", env,
				item("html", "", "GET", "{'raw':'{{base}}/payload?type=text/html'}", "[]", null,
						"[" + action("save", "xpath", "//a", "", "varname", "x", "attribute", "href") + "]"),
				item("echo", "", "GET", ECHO, "[{'key':'h','value':'hello'}]", null, "[" + action("save", "jsonpath", "$.headers.h", "", "varname", "a")
						+ "," + action("save", "regular", "hel+o", "", "varname", "b") + "," + action("save", "header", "content-type", "", "varname", "c") + "]"),
				item("use", "", "GET", ECHO, "[{'key':'v','value':'{{x}}|{{a}}|{{b}}|{{c}}'}]", null,
						"[" + action("verify", "jsonpath", "$.headers.v", "/x|hello|hello|application/json") + "]"));
		assertEquals(result.getPassedTests().size(), 3);
		String written = Utils.readFile(env);
		// The enabled variable a is rewritten from "old" to "hello" in the file.
		assertTrue(written.contains("\"value\":\"hello\"") && !written.contains("old"), written);
		// b was not in the environment, so it is not written back.
		assertFalse(written.contains("\"b\""), written);
	}

	/** Job 18: {{name}} in url, header, body, condition and expected result; a retry replaces them again with the values saved since. */
	@Test
	public void replacesVariables() throws Exception {
		String env = env("varenv", ",{'key':'p','value':'echo'},{'key':'h','value':'hv'},{'key':'b','value':'bv','enabled':false},{'key':'k','value':'body','enabled':false}");
		// In r, the first attempt checks $.body (k) of a GET against "bv" and fails; the saves
		// then set k="method" and b="GET", so the retry checks $.method equals "GET" and passes.
		TestListenerAdapter result = run("var", env, item("v", "", "POST", "{'raw':'{{base}}/{{p}}'}", "[{'key':'h','value':'{{h}}'}]",
				"{'mode':'raw','raw':'{{b}}'}", "[" + action("verify", "jsonpath", "$.{{k}}", "{{b}}") + "," + action("verify", "jsonpath", "$.headers.h", "{{h}}") + "]"),
				item("r", "retry", "GET", ECHO, "[{'key':'h','value':'method'}]", null, "[" + action("verify", "jsonpath", "$.{{k}}", "{{b}}") + ","
						+ action("save", "jsonpath", "$.headers.h", "", "varname", "k") + "," + action("save", "jsonpath", "$.method", "", "varname", "b") + "]"));
		assertEquals(result.getPassedTests().size(), 2);
	}

	/** Job 19: each function through a request, nested references innermost first; unknown references stay as written. */
	@Test
	public void callsFunctions() throws Exception {
		// No TestNG run loads the environment here, so it is loaded directly; name=ab feeds the
		// nested {{__GZIP({{name}})}}.
		EnvData.initEnvData(env("funcenv", ",{'key':'name','value':'ab'}"));
		String body = "{{__add(2, 3)}}|{{__GZIP(ab)}}|{{__getWorkDir()}}|{{__randomText(5)}}|{{__randomUUID()}}|{{__removeString(a-b-c,-)}}"
				+ "|{{__replaceString(abc,b,x)}}|{{__timestamp()}}|{{__GZIP({{name}})}}|{{__none()}}|{{none}}";
		RequestBean request = JSONObject.parseObject(("{'method':'POST','url':" + ECHO + ",'body':{'mode':'raw','raw':'" + body + "'}}").replace('\'', '"'), RequestBean.class);
		String sent = JSONObject.parseObject(new HttpHelper().sendRequest(request.getUrlAndFormat(), request.getMethod(), request.getHeaderAndFormat(),
				request.getBodyAndFormat()).getResponseContent()).getString("body");
		String[] parts = sent.split("\\|");
		assertEquals(parts[0], "5");
		// 31,-117,8 are the gzip header bytes as signed values.
		assertTrue(parts[1].startsWith("31,-117,8,"), parts[1]);
		assertEquals(parts[2], System.getProperty("user.dir"));
		assertTrue(parts[3].matches("[a-zA-Z0-9]{5}"), parts[3]);
		// Version-4 UUID form.
		assertTrue(parts[4].matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"), parts[4]);
		assertEquals(parts[5], "abc");
		assertEquals(parts[6], "axc");
		assertTrue(Math.abs(Long.parseLong(parts[7]) - System.currentTimeMillis()) < 60000);
		// The inner {{name}} is replaced first, so this equals __GZIP(ab).
		assertEquals(parts[8], parts[1]);
		// Unknown functions and variables are sent unchanged.
		assertEquals(parts[9] + "|" + parts[10], "{{__none()}}|{{none}}");
	}
}
