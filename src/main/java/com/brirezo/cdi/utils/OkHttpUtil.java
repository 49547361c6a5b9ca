/*
 * Shares one OkHttp client across all callers; the static block sets a 30 s connect and 60 s read
 * timeout before any request can run.
 */
package com.brirezo.cdi.utils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 共用的HTTP客户端
 * 
 */
public class OkHttpUtil {

	private static final OkHttpClient CLIENT = new OkHttpClient();

	static {
		CLIENT.setConnectTimeout(30, TimeUnit.SECONDS);
		CLIENT.setReadTimeout(60, TimeUnit.SECONDS);
	}

	/**
	 * 同步执行请求
	 */
	public static Response execute(Request request) throws IOException {
		// Blocks the calling thread; an HTTP error status still returns a Response, while network
		// failures and timeouts throw IOException.
		return CLIENT.newCall(request).execute();
	}

}
