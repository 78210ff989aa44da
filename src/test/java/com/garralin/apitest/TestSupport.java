package com.garralin.apitest;

import com.alibaba.fastjson.JSONObject;
import com.garralin.apitest.beans.ResponseBean;
import com.garralin.apitest.utils.DefineUtil;
import com.garralin.apitest.utils.HttpHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.testng.TestListenerAdapter;
import org.testng.TestNG;

/**
 * Test helper: an HTTP server on 127.0.0.1 and a run of a collection through TestNG and APITest,
 * as the README's command does. Test data is written with single quotes, which fastjson reads.
 */
public class TestSupport {

	static final File DIR = new File("target/test-data");
	static HttpServer server;

	/** Answered by /payload, with the content type of its query ?type=..; gzip-encoded with &gzip. */
	static byte[] payload = new byte[0];
	/** Requests seen by /count, which answers {"n":count}. */
	static int count;

	static {
		if (System.getProperty("testcase") == null)
			System.setProperty("testcase", "target/test-data/none.json");
		if (System.getProperty("testdata") == null)
			System.setProperty("testdata", "");
	}

	/**
	 * /echo (and /gas/login, /setcookie?c=v which also sets the cookie c=v) answers {method, query,
	 * headers, body} of the request as JSON; /redirect answers 302 to /echo.
	 */
	static synchronized String base() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				String path = ex.getRequestURI().getPath();
				String query = ex.getRequestURI().getRawQuery();
				if (path.equals("/redirect")) {
					ex.getResponseHeaders().add("Location", "/echo");
					answer(ex, 302, "text/plain", new byte[0]);
				} else if (path.equals("/count")) {
					answer(ex, 200, "application/json", ("{\"n\":" + (++count) + "}").getBytes());
				} else if (path.equals("/payload")) {
					byte[] body = payload;
					if (query.contains("&gzip")) {
						java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
						try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped)) {
							gzip.write(body);
						}
						body = zipped.toByteArray();
						ex.getResponseHeaders().add("Content-Encoding", "gzip");
					}
					answer(ex, 200, query.substring(5).split("&")[0], body);
				} else {
					if (path.equals("/setcookie"))
						ex.getResponseHeaders().add("Set-Cookie", query);
					JSONObject json = new JSONObject(true);
					json.put("method", ex.getRequestMethod());
					json.put("query", query);
					JSONObject headers = new JSONObject();
					for (Map.Entry<String, java.util.List<String>> e : ex.getRequestHeaders().entrySet())
						headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
					json.put("headers", headers);
					json.put("body", new String(readAll(ex), StandardCharsets.UTF_8));
					answer(ex, 200, "application/json", json.toJSONString().getBytes(StandardCharsets.UTF_8));
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** GETs /payload?type=type answering body (type may end in &gzip), through HttpHelper.sendRequest. */
	static ResponseBean fetch(String type, byte[] body) throws Exception {
		payload = body;
		return new HttpHelper().sendRequest("{\"raw\":\"" + base() + "/payload?type=" + type + "\"}", "GET", null, null);
	}

	static byte[] readAll(HttpExchange ex) throws java.io.IOException {
		return org.apache.http.util.EntityUtils.toByteArray(new org.apache.http.entity.InputStreamEntity(ex.getRequestBody()));
	}

	static void answer(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Writes text (single quotes become double quotes) to target/test-data/name. */
	static String write(String name, String text) throws Exception {
		DIR.mkdirs();
		File file = new File(DIR, name);
		Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** A request item; url is the url object, actions the action array. */
	static String item(String name, String desc, String method, String url, String header, String body, String actions) {
		return "{'name':'" + name + "','isrun':true,'desc':'" + desc + "','request':{'method':'" + method + "','url':" + url
				+ ",'header':" + header + (body == null ? "" : ",'body':" + body) + "},'action':" + actions + "}";
	}

	/** An action; more holds further key, value pairs such as varname or attribute. */
	static String action(String actiontype, String conditiontype, String conditioncontent, String expectresult, String... more) {
		JSONObject action = new JSONObject(true);
		action.put("actiontype", actiontype);
		action.put("conditiontype", conditiontype);
		action.put("conditioncontent", conditioncontent);
		action.put("expectresult", expectresult);
		for (int i = 0; i < more.length; i += 2)
			action.put(more[i], more[i + 1]);
		return action.toJSONString();
	}

	/** Environment with base = the test server's address and the given extra values. */
	static String env(String name, String values) throws Exception {
		return write(name + ".json", "{'values':[{'key':'base','value':'" + base() + "','enabled':true}" + values + "]}");
	}

	/** Runs a collection of the items in folder f through TestNG and APITest with env. */
	static TestListenerAdapter run(String name, String envPath, String... items) throws Exception {
		String collection = write(name + ".json", "{'item':[{'name':'f','item':[" + String.join(",", items) + "]}]}");
		System.setProperty("testcase", collection);
		System.setProperty("testdata", envPath);
		if (System.getProperty("delaytime") == null)
			System.setProperty("delaytime", "0");
		DefineUtil.enableReport = true;
		DefineUtil.onlySysOut = false;
		TestNG testng = new TestNG(false);
		testng.setTestClasses(new Class[] { APITest.class });
		TestListenerAdapter listener = new TestListenerAdapter();
		testng.addListener(listener);
		testng.setVerbose(0);
		testng.run();
		return listener;
	}
}
