/*
 * Fetches text over HTTP with the Apache client. fetchContent issues a GET with 30-second connect
 * and read timeouts and joins the body lines. postForm sends a UTF-8 form POST and returns the
 * body only on status 200. Both return null on any exception, so callers cannot tell a network
 * failure from a rejected request.
 */
package com.syvodor.push.tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class HttpUtil {
//	请求超时 Http Time Out
	final int HTTP_TIME_OUT = 30000;

//	获得请求内容
	public final synchronized String fetchContent(String url) {
		// Spaces become hyphens before URI parsing, so "a b" is requested as "a-b"; a raw space
		// would make new URI throw.
		String fetchedUrl = url.replace(" ", "-");
		
		String returnContent=null;
		
		Logger.error("Log", "请求地址---------------->" + fetchedUrl);

		BufferedReader contentReader = null;
		try {
			// Each call builds a new client, and the synchronized method serializes calls made on
			// the same HttpUtil instance.
			final HttpClient httpClient = new DefaultHttpClient();
			// 设置 请求超时 Http_Cline_Time_Out
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIME_OUT);

			final HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(fetchedUrl));
			final HttpResponse response = httpClient.execute(httpGet);
			final InputStream inputStream = response.getEntity().getContent();
			contentReader = new BufferedReader(new InputStreamReader(inputStream));
			String inputLine = "";
			StringBuffer fetchContentBuf = new StringBuffer("");
			// Whatever the status code, the body is returned with its lines joined without breaks.
			while ((inputLine = contentReader.readLine()) != null) {
				fetchContentBuf.append(inputLine);
			}
			returnContent = fetchContentBuf.toString();
		
		} catch (Exception e) {
			
		}finally{
			if(contentReader!=null){
				try {
					contentReader.close();
				} catch (IOException e) {
				}
			}
		}
		
		return returnContent;
	}
	
	public static String postForm(String url, Map<String, String> paramsMap) { 
		
		String returnContent=null;
		
		HttpPost method = new HttpPost(url);
		// 创建参数队列   
		List<NameValuePair> formparams = new ArrayList<NameValuePair>(); 
		 
		// paramsMap must not be null: it is read before the try, so a null map throws to the
		// caller instead of yielding null.
		Iterator<Entry<String, String>> it = paramsMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry =  it.next();
			formparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8"); 
			method.setEntity(entity);
			HttpClient hc = new DefaultHttpClient();   
			HttpResponse response = hc.execute(method);
			// A non-200 response leaves returnContent null, the same result an exception gives.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				returnContent=EntityUtils.toString(response.getEntity());
			}
			hc.getConnectionManager().shutdown();
		} catch (Exception e) {
		}   
		
		return returnContent;
	}
}
