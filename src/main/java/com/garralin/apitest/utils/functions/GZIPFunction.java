/*
 * GZIP-compresses the trimmed first argument's UTF-8 bytes and returns the compressed bytes as
 * comma-separated signed decimal values, or null if any exception occurs.
 */
package com.garralin.apitest.utils.functions;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPFunction implements Function {

	@Override
	public String execute(String[] args) {
		String str = args[0].trim();
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();  
	        GZIPOutputStream gzip = new GZIPOutputStream(out);  
	        gzip.write(str.getBytes("UTF-8"));  
	        // Closing finishes the GZIP trailer, so the buffer is complete only after this call.
	        gzip.close();  
	        
	        byte[]  dataArr = out.toByteArray();
	        StringBuffer  strBuffer  = new StringBuffer();
	        for(int i=0;i<dataArr.length;i++) {
	        	// Java bytes are signed, so values above 127 print as negatives such as -117.
	        	strBuffer.append(dataArr[i]);
	        	// This check leaves no comma after the last value.
	        	if(i != dataArr.length - 1) {
	        		strBuffer.append(",");
	        	}
	        }
	        return strBuffer.toString();  
		}catch(Exception e) {
			return null;
		}
	}

	@Override
	public String getReferenceKey() {
		return "GZIP";
	}

}
