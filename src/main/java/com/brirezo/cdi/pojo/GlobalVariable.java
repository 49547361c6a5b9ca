/*
 * Holds process-wide static state: two thread-safe string-to-string maps that any thread may read
 * or update, plus three fixed status-code strings.
 */
package com.brirezo.cdi.pojo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局变量
 * 
 */
public class GlobalVariable {

	public static ConcurrentHashMap<String, String> uid = new ConcurrentHashMap<String, String>();
	public static ConcurrentHashMap<String, String> skey = new ConcurrentHashMap<String, String>();
	public static final String  SuccessCode ="200000";
	public static final String  ParametersAbnormalCode ="500000";
	public static final String  CallOnCode ="400003";

}
