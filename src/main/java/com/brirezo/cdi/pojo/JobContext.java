/*
 * Holds the settings read when the job starts, from FTP credentials and local folders to query
 * URLs. Enabled stores, per-store secrets and the authorization URL live in static fields, so
 * every instance and every static caller reads the same values, while all other settings belong to
 * one instance. The store map has a static getter for its keys and an instance setter that still
 * writes the shared field.
 */
package com.brirezo.cdi.pojo;

import com.brirezo.cdi.generic.json.JsonAPI;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.springframework.context.ApplicationContext;

/**
 * 任务上下文：保存初始化时读取的配置参数
 * 
 */
public class JobContext {

	// 开通门店：门店code -> 供应商自编门店码
	private static Map<String, String> enabledStores;
	// 门店code -> secretId;secretKey
	private static Map<String, String> secret;
	// 授权地址
	private static String userUrl;

	private PropertiesConfiguration configuration;
	private ApplicationContext springContext;
	private JsonAPI jsonAPI;
	private File tmpDir;
	private File catchDir;
	private String ftpServerHost;
	private int ftpServerPort;
	private String ftpUsername;
	private String ftpPassword;
	private Locale locale;
	private TimeZone timeZone;
	private String charset;
	private int integrationDelay;
	private List<Object> fieldName;
	private int executorsNumber;
	private String freshUrl;
	private String isnotFreshUrl;
	private Integer retryCount;

	/**
	 * Returns the map's key view, which reflects later changes to that map; setEnabledStores must
	 * have run first, or the null field makes this throw NullPointerException.
	 */
	public static Set<String> getAllStores() {
		return enabledStores.keySet();
	}

	/**
	 * Hands out the stored map itself, not a copy, so edits made through it are seen by every
	 * other reader.
	 */
	public static Map<String, String> getSecret() {
		return secret;
	}

	public static void setSecret(Map<String, String> secret) {
		JobContext.secret = secret;
	}

	public static String getUserUrl() {
		return userUrl;
	}

	public static void setUserUrl(String userUrl) {
		JobContext.userUrl = userUrl;
	}

	/**
	 * Reads the static map, so every instance sees the same stores whichever one was configured.
	 */
	public Map<String, String> getEnabledStores() {
		return enabledStores;
	}

	/**
	 * Although an instance method, it overwrites the static field: calling it on any JobContext
	 * changes the stores for all of them and for getAllStores.
	 */
	public void setEnabledStores(Map<String, String> enabledStores) {
		JobContext.enabledStores = enabledStores;
	}

	public PropertiesConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(PropertiesConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setSpringContext(ApplicationContext springContext) {
		this.springContext = springContext;
	}

	public JsonAPI getJsonAPI() {
		return jsonAPI;
	}

	public void setJsonAPI(JsonAPI jsonAPI) {
		this.jsonAPI = jsonAPI;
	}

	public File getTmpDir() {
		return tmpDir;
	}

	public void setTmpDir(File tmpDir) {
		this.tmpDir = tmpDir;
	}

	public File getCatchDir() {
		return catchDir;
	}

	public void setCatchDir(File catchDir) {
		this.catchDir = catchDir;
	}

	public String getFtpServerHost() {
		return ftpServerHost;
	}

	public void setFtpServerHost(String ftpServerHost) {
		this.ftpServerHost = ftpServerHost;
	}

	public int getFtpServerPort() {
		return ftpServerPort;
	}

	public void setFtpServerPort(int ftpServerPort) {
		this.ftpServerPort = ftpServerPort;
	}

	public String getFtpUsername() {
		return ftpUsername;
	}

	public void setFtpUsername(String ftpUsername) {
		this.ftpUsername = ftpUsername;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public int getIntegrationDelay() {
		return integrationDelay;
	}

	public void setIntegrationDelay(int integrationDelay) {
		this.integrationDelay = integrationDelay;
	}

	public void setFieldName(List<Object> fieldName) {
		this.fieldName = fieldName;
	}

	public int getExecutorsNumber() {
		return executorsNumber;
	}

	public void setExecutorsNumber(int executorsNumber) {
		this.executorsNumber = executorsNumber;
	}

	public String getFreshUrl() {
		return freshUrl;
	}

	public void setFreshUrl(String freshUrl) {
		this.freshUrl = freshUrl;
	}

	public void setIsnotFreshUrl(String isnotFreshUrl) {
		this.isnotFreshUrl = isnotFreshUrl;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

}
