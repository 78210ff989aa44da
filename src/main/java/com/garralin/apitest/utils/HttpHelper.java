/*
 * Builds and sends HTTP requests described by JSON strings: a URL object with "raw" and "query", a
 * header array of key/value objects, and a body object whose "mode" picks the encoding.
 * sendRequest is the entry point. It builds a fresh client with initClient, then calls the
 * createHttp* method for the named verb, which runs formatURL, applies the headers and, for POST
 * and PUT, one of the entity builders. The response is read into a ResponseBean: images and
 * non-JSON application types are saved under user.dir/temp, and gzip text is unzipped by hand.
 * cookieStore is the only state kept between calls, so cookies persist across requests made
 * through one instance.
 */
package com.garralin.apitest.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.apitest.beans.ResponseBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpHelper
{
    /**
     * Every client that initClient builds uses this same store, which is what carries session
     * cookies from one sendRequest to the next.
     */
    public CookieStore cookieStore;
	public String USER_AGENT ="Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36";
	
    public HttpHelper() {
    	cookieStore = new BasicCookieStore();
    }

	
    /**
     * A new client is created on each call. Decompression is off, so gzip bodies reach sendRequest
     * still compressed and are unzipped there under tag 3.
     */
    private CloseableHttpClient initClient() {
    	RequestConfig globalConfig = RequestConfig.custom()
    			.setCookieSpec(CookieSpecs.STANDARD).setDecompressionEnabled(false)
    			.build();
    	CloseableHttpClient httpClient = HttpClients.custom()
                .setRedirectStrategy(new DefaultRedirectStrategy(){                
                    // 对301/302响应始终跟随重定向，不受请求方法限制
                    @Override
                    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) {
                        // Starts from the default decision. A ProtocolException leaves isRedirect
                        // false, so the 301/302 check below still runs.
                        boolean isRedirect=false;
                        try {
                            isRedirect = super.isRedirected(request, response, context);
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        }
                        if (!isRedirect) {
                            int responseCode = response.getStatusLine().getStatusCode();
                            if (responseCode == 301 || responseCode == 302) {
                                return true;
                            }
                        }
                        return isRedirect;
                    }
                })
                .setUserAgent(USER_AGENT).setDefaultRequestConfig(globalConfig)
                .setDefaultCookieStore(cookieStore).build();
    	return httpClient;
    }
    
    
    @SuppressWarnings("deprecation")
	private String formatURL(String urlString) throws UnsupportedEncodingException {
		JSONObject urlObject = JSONObject.parseObject(urlString);
		String url = urlObject.getString("raw");
		JSONArray queryParams = urlObject.getJSONArray("query");
		if(queryParams == null)
			return url;
		
		StringBuffer params = new StringBuffer();
		
		
 		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		for(int i = 0;i < queryParams.size();i++) {
			paramList.add(new BasicNameValuePair(queryParams.getJSONObject(i).get("key").toString(),queryParams.getJSONObject(i).get("value").toString()));	
			// Only values are URL-encoded; keys are appended exactly as given.
			params.append(queryParams.getJSONObject(i).get("key"));
			params.append("=");
			params.append(URLEncoder.encode(queryParams.getJSONObject(i).get("value").toString(),"utf-8"));
			if(i!=queryParams.size()-1)
				params.append("&");
		}
		if(url.contains("?"))
			return url+"&"+params;
		else
			return url+"?"+params;
	}
		
	private HttpEntity createEntityByFormData(String formData) {
		JSONArray formDataArray = JSONObject.parseArray(formData);
		MultipartEntityBuilder meBuilder = MultipartEntityBuilder.create();
		meBuilder.setLaxMode();
		meBuilder.setCharset(Charset.forName("UTF-8"));
        ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
        ContentType filecontentType = ContentType.create("application/octet-stream", Charset.forName("UTF-8"));

		int size = formDataArray.size();
		Log.done("请求参数:");
		for(int i = 0;i < size;i++) {
			// Each element needs type, key and value. A missing field makes toString throw
			// NullPointerException, and types other than file or text are skipped without a part.
			String type = formDataArray.getJSONObject(i).get("type").toString();
			String key = formDataArray.getJSONObject(i).get("key").toString().trim();
			String value = formDataArray.getJSONObject(i).get("value").toString();
			if("file".equalsIgnoreCase(type)) {
				if(!key.contains("=")){
					// A plain key sends the file under that part name, with the file's own name as
					// the part's file name.
					FileBody fileBody = new FileBody(new File(value));
					meBuilder.addPart(key,fileBody);
					Log.done(key+":"+value);

				}else{
					// A key such as "name=up; filename=a.png" is split on ";" and then on the
					// first "=", giving part name up and file name a.png, sent as
					// application/octet-stream. A missing name or filename stays empty.
					String[] params=key.split(";");
					String name="";
					String filename="";
					for(int j=0;j<params.length;j++){
						String[] keyvalue=params[j].trim().split("=",2);
						if(keyvalue[0].trim().equals("name")){
							name=keyvalue[1].trim();
						}
						if(keyvalue[0].trim().equals("filename")){
							filename=keyvalue[1].trim();
						}
					}
					File file=new File(value);
					FileBody fileBody = new FileBody(file,filecontentType,filename);
					meBuilder.addPart(name,fileBody);
					Log.done("name:"+name+",filename:"+filename+",filepath:"+value);
				}
			}else if("text".equalsIgnoreCase(type)) {
				// Text parts are sent as text/plain in UTF-8.
				meBuilder.addPart(key,new StringBody(value, contentType));
				Log.done(key+":"+value);
			}
		}
		HttpEntity httpEntity = meBuilder.build();
		return httpEntity;
	}
	@SuppressWarnings("deprecation")
	private StringEntity createEntityByFormURLencoded(String formURLData) throws UnsupportedEncodingException {
		// Example: [{key:a,value:"1&2"},{key:b,value:c}] becomes a=1%262&b=c, with keys left
		// unencoded.
		JSONArray formURLDataArray = JSONObject.parseArray(formURLData);
		StringBuffer params = new StringBuffer();
		int size = formURLDataArray.size();
		for(int i = 0;i < size;i++) {
			params.append(formURLDataArray.getJSONObject(i).get("key"));
			params.append("=");
			String value = formURLDataArray.getJSONObject(i).get("value").toString();
			value = URLEncoder.encode(value,"utf-8");
			
			params.append(value);
			if(i!=size-1)
				params.append("&");
		}
		Log.done("请求参数:"+params);
		// The content type is set after the entity is built, so it replaces the entity's default
		// text/plain.
		StringEntity stringEntity = new StringEntity(params+"","UTF-8");
		stringEntity.setContentType("application/x-www-form-urlencoded");
		return stringEntity;
	}

	private StringEntity creatEntityByRaw(String rawData,String rawType) {
		// String concatenation turns a null rawData into the text "null". The content type is set
		// only when Utils.isEmpty(rawType) is false.
		StringEntity stringEntity = new StringEntity((rawData)+"","UTF-8");
		if(!Utils.isEmpty(rawType))
			stringEntity.setContentType(rawType);
		Log.done("body类型:"+rawType);
		Log.done("body:"+rawData);
		return stringEntity;
	}
	
	private HttpEntity createEntityByFile(String filePath) {
		File file = new File(filePath);
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		// 以浏览器兼容模式运行
		multipartEntityBuilder.setLaxMode();
		multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));// 设置请求的编码格式
		// The whole file goes in one part, which is always named "file".
		multipartEntityBuilder.addBinaryBody("file", file);// 添加二进制数据
		HttpEntity httpEntity = multipartEntityBuilder.build();
		Log.done("请求文件:"+filePath);
		return httpEntity;
	}

    
    /**
     * Headers use setHeader, so a later entry with the same key replaces an earlier one. An
     * unknown mode leaves the request without a body. A missing mode makes the switch throw
     * NullPointerException, which, like any other failure, is rethrown as a new Exception whose
     * message carries the three input strings.
     */
    public HttpPost createHttpPost(String urlString,String headerString,String bodyString) throws Exception 
    {
    	try {
			String requestURL = formatURL(urlString);
			Log.done("请求URL:"+requestURL);
			HttpPost httppost = new HttpPost(requestURL);
			JSONArray headerArray = JSONObject.parseArray(headerString);
			if(headerArray != null) {
				int size = headerArray.size();
				for(int i = 0;i < size;i++) {
					String key = headerArray.getJSONObject(i).getString("key");
					String value = headerArray.getJSONObject(i).getString("value");
					httppost.setHeader(key,value);
				}
			}
			
			JSONObject bodyObject = JSONObject.parseObject(bodyString);
			if(bodyObject != null) {
				String mode = bodyObject.getString("mode");
				switch(mode) {
				case "form_data":
					// The body payload is read using the mode itself as the key, e.g.
					// {"mode":"raw","raw":"{}","rawtype":"application/json"}.
					httppost.setEntity(createEntityByFormData(bodyObject.getString(mode)));
					break;
				case "x_www_form_urlencoded":
					httppost.setEntity(createEntityByFormURLencoded(bodyObject.getString(mode)));
					break;
				case "raw":
					httppost.setEntity(creatEntityByRaw(bodyObject.getString(mode),bodyObject.getString("rawtype")));
					break;
				case "file":
					httppost.setEntity(createEntityByFile(bodyObject.getString(mode)));
					break;
				}
			}
			return httppost;
		}catch (Exception e) {
			throw new Exception("请求构建失败"+",urlString:"+urlString+",headerString:"+headerString+",bodyString:"+bodyString);
		}

    }
    
    /**
     * Same URL and header handling as createHttpPost, but with no body.
     */
    @SuppressWarnings("deprecation")
	public HttpGet createHttpGet(String urlString,String headerString) throws Exception {
    	
    	try {
    		String requestURL = formatURL(urlString);
    		Log.done("请求URL:"+requestURL);
    		HttpGet httpget = new HttpGet(requestURL);
    		
    		JSONArray headerArray = JSONObject.parseArray(headerString);
			if(headerArray != null) {
				int size = headerArray.size();
				for(int i = 0;i < size;i++) {
					String key = headerArray.getJSONObject(i).getString("key");
					String value = headerArray.getJSONObject(i).getString("value");
					httpget.setHeader(key,value);
				}
			}
    		
    		return httpget;
		} catch (Exception e) {
			throw new Exception("请求构建失败"+",urlString:"+urlString+",headerString:"+headerString);
		}
    }
    
    /**
     * Same header and body rules as createHttpPost; sendRequest also uses it to prepare PATCH
     * requests.
     */
    public HttpPut createHttpPut(String urlString,String headerString,String bodyString) throws Exception {
    	
    	try {
			String requestURL = formatURL(urlString);
			Log.done("请求URL:"+requestURL);
			HttpPut httpput = new HttpPut(requestURL);
			JSONArray headerArray = JSONObject.parseArray(headerString);
			if(headerArray != null) {
				int size = headerArray.size();
				for(int i = 0;i < size;i++) {
					String key = headerArray.getJSONObject(i).getString("key");
					String value = headerArray.getJSONObject(i).getString("value");
					httpput.setHeader(key,value);
				}
			}
			JSONObject bodyObject = JSONObject.parseObject(bodyString);
			if(bodyObject != null) {
				String mode = bodyObject.getString("mode");
				switch(mode){
				case "form_data":
					httpput.setEntity(createEntityByFormData(bodyObject.getString(mode)));
					break;
				case "x_www_form_urlencoded":
					httpput.setEntity(createEntityByFormURLencoded(bodyObject.getString(mode)));
					break;
				case "raw":
					httpput.setEntity(creatEntityByRaw(bodyObject.getString(mode),bodyObject.getString("rawtype")));
					break;
				case "file":
					httpput.setEntity(createEntityByFile(bodyObject.getString(mode)));
					break;
				}
			}
			return httpput;
		} catch (Exception e) {
			throw new Exception("请求构建失败"+",urlString:"+urlString+",headerString:"+headerString+",bodyString:"+bodyString);
		}
    }
    
    @SuppressWarnings("deprecation")
	public HttpDelete createHttpDelete(String urlString,String headerString) throws Exception {
    	
    	try {
			String requestURL = formatURL(urlString);
			Log.done("请求URL:"+requestURL);
			HttpDelete httpDelete = new HttpDelete(requestURL);
			
			JSONArray headerArray = JSONObject.parseArray(headerString);
			if(headerArray != null) {
				int size = headerArray.size();
				for(int i = 0;i < size;i++) {
					String key = headerArray.getJSONObject(i).getString("key");
					String value = headerArray.getJSONObject(i).getString("value");
					httpDelete.setHeader(key,value);
				}
			}
			return httpDelete;
		} catch (Exception e) {
			throw new Exception("请求构建失败"+",urlString:"+urlString+",headerString:"+headerString);
		}
    }
    
    /**
     * method must be exactly GET, POST, PUT, PATCH or DELETE. Any other value sends nothing,
     * leaves httpresponse null, and returns a ResponseBean with nothing set.
     */
    public ResponseBean sendRequest(String urlString,String method,String headerString,String bodyString) throws Exception{
    	// The shared store is emptied before a login URL, so the login starts with no cookies from
    	// earlier calls and its own cookies become the new session.
    	if(urlString.contains("/gas/login"))
    		cookieStore.clear();
    	// One client per call, closed before the method ends; only cookieStore outlives it.
    	CloseableHttpClient httpClient = initClient();
		CloseableHttpResponse httpresponse = null;
		ResponseBean response = new ResponseBean();
		Log.done("请求方法:"+method);
		try {
			long start = System.currentTimeMillis();
			if("GET".equals(method)) {//get
				HttpGet getRequest = createHttpGet(urlString,headerString);
				
				httpresponse = httpClient.execute(getRequest);
			}else if("POST".equals(method)) {//Post
				HttpPost postRequest = createHttpPost(urlString,headerString,bodyString);
				httpresponse = httpClient.execute(postRequest);
			}else if("PUT".equals(method) || "PATCH".equals(method)) {//Put
				HttpPut putRequest = createHttpPut(urlString,headerString,bodyString);
				// PATCH is built as a PUT, then sent with its own method.
				HttpPatch patchRequest = new HttpPatch(putRequest.getURI());
				// The PATCH reuses the PUT's headers and entity. Only one of the two requests is
				// executed, so the entity is sent once.
				patchRequest.setHeaders(putRequest.getAllHeaders());
				patchRequest.setEntity(putRequest.getEntity());
				httpresponse = httpClient.execute("PATCH".equals(method) ? patchRequest : putRequest);
			}else if("DELETE".equals(method)) {//Delete
				HttpDelete deleteRequest = createHttpDelete(urlString,headerString);
				httpresponse = httpClient.execute(deleteRequest);
			}
			// The time covers building and executing the request, not reading the body, which
			// happens in finally.
			Log.done("请求耗时："+(System.currentTimeMillis()-start)+"ms");
		} catch (Exception e) {
			// If building or executing fails, httpresponse is still null, so the finally block
			// below skips all response handling on this path.
			httpClient.close();
			throw new Exception("请求错误,"+e.getMessage());
		} finally {
			try {
				if (httpresponse != null) {
					// tag picks how the body is read: 0 for text, 1 for an image, 2 for another
					// application type, 3 for gzip text. For example, image/png gives 1,
					// application/pdf gives 2, application/json with Content-Encoding gzip gives
					// 3, and text/html or no Content-Type gives 0.
					int tag=0;
					Header[] allHeader = httpresponse.getAllHeaders();
					response.setAllHeader(allHeader);
					String contentType = response.getHeader("Content-Type");
					String contentEncoding = response.getHeader("Content-Encoding");
					if(contentType!=null){
						if(contentType.contains("image/")){
							tag=1;//图片类型
						}
						if(contentType.contains("application/")){
							if(contentType.contains("application/json")||contentType.contains("application/javascript")){
								tag=0;//json类型
							}else{
								tag=2;//文件
							}
						}
						// Only text is unzipped here. Because initClient disabled decompression,
						// gzip images or files are saved still compressed.
						if(tag==0 && "gzip".equals(contentEncoding)){

								tag=3;//gzip压缩的文本
						}
					}

					response.setStatusCode(httpresponse.getStatusLine().getStatusCode());
					HttpEntity entity = httpresponse.getEntity();
					// Each image response overwrites the same temp.png, so it must be used before
					// the next image arrives.
					if(tag==1){
						//返回类型为图片
						response.setResponseContent("图片内容......");
						InputStream in = entity.getContent();
						//获取图片保存
						Utils.createFloder(System.getProperty("user.dir")+"/temp");
						String filepath=System.getProperty("user.dir")+"/temp/temp.png";
						Log.done("生成临时文件:"+filepath);
						File actualFile = new File(filepath);
						//输出文件
						int index = 0;byte[] bytes = new byte[1024];
						FileOutputStream downloadFile = new FileOutputStream(actualFile);
						while ((index = in.read(bytes)) != -1) {
							downloadFile.write(bytes, 0, index);
							downloadFile.flush();
						}
						//关闭流
						in.close();
						downloadFile.close();
						response.setResponseFile(actualFile);
					}else if(tag==2){
						response.setResponseContent("文件内容......");
						InputStream in = entity.getContent();
						//获取文件保存
						Utils.createFloder(System.getProperty("user.dir")+"/temp");
						// Each non-image file response overwrites the same tempfile.
						String filepath=System.getProperty("user.dir")+"/temp/tempfile";
						Log.done("生成临时文件:"+filepath);
						File actualFile = new File (filepath);
						//输出文件
						int index = 0;byte[] bytes = new byte[1024];
						FileOutputStream downloadFile = new FileOutputStream(actualFile);
						while ((index = in.read(bytes)) != -1) {
							downloadFile.write(bytes, 0, index);
							downloadFile.flush();
						}
						//关闭流
						in.close();
						downloadFile.close();
						response.setResponseFile(actualFile);
					}else if(tag==3){
						ByteArrayOutputStream out=new ByteArrayOutputStream();
						InputStream in = entity.getContent();
						GZIPInputStream gunzip = new GZIPInputStream(in);
						byte[] buffer = new byte[256];
						int n;
						// Loops until read returns -1. The collected bytes are then decoded as
						// UTF-8.
						while ((n = gunzip.read(buffer)) >= 0) {
							out.write(buffer, 0, n);
						}
						gunzip.close();
						response.setResponseContent(out.toString("utf8"));
					} else if (entity != null) {
						// UTF-8 is only the fallback here; EntityUtils uses the charset from the
						// response's Content-Type when one is given.
						response.setResponseContent(EntityUtils.toString(entity,"UTF-8"));
					}else {
						response.setResponseContent("");
					}
					// Closing the response releases its connection before the client itself is
					// closed below.
					httpresponse.close();
				}
			} catch (Exception e) {
				// Any error while reading or saving the body becomes this generic message. The
				// client is closed here because the throw skips the close after finally.
				httpClient.close();
				throw new Exception("响应内容解析错误");
			}
		}
		try {
			// Reached only when the request and response handling did not throw; their catches
			// close the client themselves.
			httpClient.close();
		} catch (IOException e) {
			throw new Exception("httpclient关闭错误");
		}
		return response;
    }
    
}
