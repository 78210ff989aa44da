/*
 * Holds one request as its method plus the url, header and body kept as JSON text. The plain
 * getters return the stored text with its {{...}} references intact. Each AndFormat getter passes
 * that text through Utils.replaceEnvDataAndFunction on every call, so the stored template never
 * changes and variables and functions are evaluated afresh each time.
 */
package com.garralin.apitest.beans;

import com.garralin.apitest.utils.Utils;

/**
 * @ClassName RequestBean
 * @Description 请求bean:url、header、body保存为json文本
 */
public class RequestBean {
	private String method;//请求方式 GET/POST/PUT/PATCH/DELETE
	private String url;//url对象的json文本,包含raw和query
	private String header;//header数组的json文本
	private String body;//body对象的json文本,包含mode
	
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	
	/**
	 * @return 替换变量和函数后的url
	 */
	public String getUrlAndFormat() {
		// A field that was never set comes back as null, since the replacement returns null for
		// null input.
		return Utils.replaceEnvDataAndFunction(url);
	}
	/**
	 * @return 替换变量和函数后的header
	 */
	public String getHeaderAndFormat() {
		return Utils.replaceEnvDataAndFunction(header);
	}
	/**
	 * @return 替换变量和函数后的body
	 */
	public String getBodyAndFormat() {
		return Utils.replaceEnvDataAndFunction(body);
	}
}
