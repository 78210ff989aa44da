/*
 * Holds what one HTTP response yielded: the status code, every header as HttpClient Header
 * objects, the body text and, for image or file responses, the temporary file it was written to.
 */
package com.garralin.apitest.beans;

import java.io.File;

import org.apache.http.Header;

/**
 * @ClassName ResponseBean
 * @Description 响应bean
 */
public class ResponseBean {
	private int statusCode;//响应码
	private Header[] allHeader;//全部响应头
	private String responseContent;//响应内容
	private File responseFile;//图片或文件响应保存的临时文件
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public Header[] getAllHeader() {
		return allHeader;
	}
	public void setAllHeader(Header[] allHeader) {
		this.allHeader = allHeader;
	}
	public String getResponseContent() {
		return responseContent;
	}
	public void setResponseContent(String responseContent) {
		this.responseContent = responseContent;
	}
	public File getResponseFile() {
		return responseFile;
	}
	public void setResponseFile(File responseFile) {
		this.responseFile = responseFile;
	}
	
	/**
	 * 获取指定名称的第一个响应头的值,忽略大小写
	 * @param name
	 * @return 未找到时返回null
	 */
	public String getHeader(String name) {
		// Headers that were never set leave the array null, which reads as not found rather than
		// failing.
		if(allHeader == null)
			return null;
		for (Header header : allHeader) {
			// Scans in array order and stops at the first name that is equal ignoring case, so a
			// repeated header gives only its first value; a null name matches nothing.
			if(header.getName().equalsIgnoreCase(name))
				return header.getValue();
		}
		return null;
	}
}
