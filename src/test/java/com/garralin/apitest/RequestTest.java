/*
 * Sends requests through one HttpHelper and reads the /echo reply, a JSON object reporting the
 * method, query, headers and body the server received. send writes the url, header and body JSON
 * with single quotes and swaps them for double quotes before sending, so no value can contain a
 * single quote. The tests cover query encoding, each body mode, cookies and redirects, saved and
 * gzip responses, and the error for an unreachable server.
 */
package com.garralin.apitest;

import static com.garralin.apitest.TestSupport.*;
import static org.testng.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.garralin.apitest.beans.ResponseBean;
import com.garralin.apitest.utils.HttpHelper;

import java.io.File;
import java.nio.file.Files;

import org.testng.annotations.Test;

/** Jobs 3-6: requests and responses through HttpHelper.sendRequest, as APITest calls it. */
public class RequestTest {

	/**
	 * Shared within a test, so a cookie set by one send is seen by the next.
	 */
	HttpHelper http = new HttpHelper();

	JSONObject send(String path, String method, String header, String body) throws Exception {
		// A null body is passed on as null, not as text.
		ResponseBean response = http.sendRequest(("{'raw':'" + base() + path + "'}").replace('\'', '"'), method,
				header.replace('\'', '"'), body == null ? null : body.replace('\'', '"'));
		return JSONObject.parseObject(response.getResponseContent());
	}

	/** Job 3: GET adds the encoded query list to the url's own query and sends the headers; DELETE too. */
	@Test
	public void getAndDeleteSendQueryAndHeaders() throws Exception {
		String url = "{'raw':'" + base() + "/echo?a=1','query':[{'key':'q','value':'x y&中'}]}";
		JSONObject echo = JSONObject.parseObject(http.sendRequest(url.replace('\'', '"'), "GET",
				"[{\"key\":\"h\",\"value\":\"v\"}]", null).getResponseContent());
		// The list entry is form-encoded and appended after a=1: space becomes +, & becomes %26,
		// and 中 becomes its UTF-8 bytes E4 B8 AD.
		assertEquals(echo.getString("query"), "a=1&q=x+y%26%E4%B8%AD");
		assertEquals(echo.getJSONObject("headers").getString("h"), "v");
		echo = send("/echo", "DELETE", "[{'key':'h','value':'d'}]", null);
		assertEquals(echo.getString("method"), "DELETE");
		assertEquals(echo.getJSONObject("headers").getString("h"), "d");
	}

	/** Job 4: each body mode reaches the server as sent (form values encoded), for POST, PUT and PATCH. */
	@Test
	public void bodiesInEachMode() throws Exception {
		File file = new File(write("upload.txt", "file content"));
		String path = file.getPath();
		// The escaped quotes become \" after the swap, so the raw value is {"a":1}.
		JSONObject echo = send("/echo", "POST", "[]", "{'mode':'raw','rawtype':'application/json','raw':'{\\'a\\':1}'}");
		assertEquals(echo.getString("body"), "{\"a\":1}");
		assertEquals(echo.getJSONObject("headers").getString("content-type"), "application/json");
		echo = send("/echo", "PUT", "[]", "{'mode':'x_www_form_urlencoded','x_www_form_urlencoded':[{'key':'a','value':'1'},{'key':'b','value':'x&y'},{'key':'c','value':'1+1 =%中'}]}");
		assertEquals(echo.getString("method"), "PUT");
		// + becomes %2B, space becomes +, = becomes %3D and % becomes %25.
		assertEquals(echo.getString("body"), "a=1&b=x%26y&c=1%2B1+%3D%25%E4%B8%AD");
		// A file key that itself holds name= and filename= sets both the part name and the sent
		// file name, while a plain key keeps the file's own name.
		echo = send("/echo", "PATCH", "[]", "{'mode':'form_data','form_data':[{'type':'text','key':'t','value':'中文'},"
				+ "{'type':'file','key':'f','value':'" + path + "'},{'type':'file','key':'name=g; filename=renamed.txt','value':'" + path + "'}]}");
		assertEquals(echo.getString("method"), "PATCH");
		String body = echo.getString("body");
		assertTrue(body.contains("name=\"t\"") && body.contains("中文"), body);
		assertTrue(body.contains("name=\"f\"; filename=\"upload.txt\""), body);
		assertTrue(body.contains("name=\"g\"; filename=\"renamed.txt\"") && body.contains("file content"), body);
		echo = send("/echo", "POST", "[]", "{'mode':'file','file':'" + path + "'}");
		// file mode sends one multipart part named file.
		assertTrue(echo.getString("body").contains("name=\"file\"; filename=\"upload.txt\""));
		assertTrue(echo.getString("body").contains("file content"));
	}

	/** Job 5: cookies carry over, a /gas/login url starts without them, a 302 to a POST is followed. */
	@Test
	public void cookiesAndRedirects() throws Exception {
		send("/setcookie?sid=42", "GET", "[]", null);
		// The cookie set by /setcookie comes back on the next request.
		assertEquals(send("/echo", "POST", "[]", null).getJSONObject("headers").getString("cookie"), "sid=42");
		assertNull(send("/gas/login", "POST", "[]", null).getJSONObject("headers").getString("cookie"));
		// The redirect is followed, and the echo reports a GET.
		assertEquals(send("/redirect", "POST", "[]", null).getString("method"), "GET");
	}

	/** Job 6: image and file responses are saved under temp/, a gzip-encoded text or JSON is unpacked. */
	@Test
	public void savesFilesAndUnpacksGzip() throws Exception {
		// The bytes are compared verbatim, so they need not form a decodable image.
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 0, 1 };
		ResponseBean response = fetch("image/png", bytes);
		// Image responses go to temp/temp.png under the working directory, and other binary
		// content to a file named tempfile.
		assertEquals(response.getResponseFile(), new File(System.getProperty("user.dir") + "/temp/temp.png"));
		assertEquals(Files.readAllBytes(response.getResponseFile().toPath()), bytes);
		response = fetch("application/octet-stream", bytes);
		assertEquals(response.getResponseFile().getName(), "tempfile");
		assertEquals(Files.readAllBytes(response.getResponseFile().toPath()), bytes);
		response = fetch("text/plain&gzip", "解压后的文本".getBytes("UTF-8"));
		// The content equals the original text, so it was both unpacked and decoded as UTF-8.
		assertEquals(response.getResponseContent(), "解压后的文本");
		response = fetch("application/json&gzip", "{\"a\":\"中\"}".getBytes("UTF-8"));
		assertEquals(response.getResponseContent(), "{\"a\":\"中\"}");
	}

	/** A server that can't be reached is reported as a request error. */
	@Test
	public void unreachableServerIsARequestError() throws Exception {
		// Binding to port 0 and closing at once leaves a local port with nothing listening, so the
		// connection is refused.
		java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		socket.close();
		try {
			http.sendRequest("{\"raw\":\"http://127.0.0.1:" + socket.getLocalPort() + "/\"}", "GET", null, null);
			fail();
		} catch (Exception e) {
			// The error message starts with the fixed request-error prefix.
			assertTrue(e.getMessage().startsWith("请求错误"), e.getMessage());
		}
	}
}
