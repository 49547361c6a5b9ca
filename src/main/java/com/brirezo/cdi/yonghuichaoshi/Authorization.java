package com.brirezo.cdi.yonghuichaoshi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brirezo.cdi.pojo.GlobalVariable;
import com.brirezo.cdi.pojo.JobContext;
import com.brirezo.cdi.utils.OkHttpUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authorization {
	private final static Logger logger = LoggerFactory.getLogger(Authorization.class);
	private String url;
	/**
	 * Requests uid and skey for every enabled store. Each store's failure is logged and the loop
	 * moves on to the next store.
	 */
	public void getInfo()  {
		
		try {
			PropertiesConfiguration configuration = new PropertiesConfiguration("config.properties");
			 // If the config fails to load, url stays null and every store's request below fails
			 // inside its own try.
			 url = configuration.getString("auth.secret.user.url");
		} catch (ConfigurationException e1) {
			logger.error(e1.getMessage(), e1);
		}
		for (String store : JobContext.getAllStores()) {
			MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
			Map<String, Object> bodyMap = new HashMap<String, Object>();
			// Each secret must be "secretId;secretKey". A missing ';' or an unknown store throws
			// here, outside the try, and stops the remaining stores.
			bodyMap.put("secretId" , JobContext.getSecret().get(store).split(";")[0]);
			bodyMap.put("secretKey" , JobContext.getSecret().get(store).split(";")[1]);
			try {
				
			String	post = JSON.toJSONString(bodyMap);
				logger.info("url : "+url + ", store : " + store);
				RequestBody requestBody = RequestBody.create(mediaType,post);
				Request request = new Request.Builder().post(requestBody).url(url).build();
				Response response = OkHttpUtil.execute(request);
				if(response.isSuccessful()) {
					String responseString = response.body().string();
					//返回响应
					JSONObject  dataObject =JSON.parseObject(responseString);
				      //返回状态码及信息
					String code= dataObject.getString("code");
					String message= dataObject.getString("message");
			   
					// Only code 200000 writes uid and skey. Other codes only log, leaving any
					// earlier values for the store in place.
					if(GlobalVariable.SuccessCode.equalsIgnoreCase(code)) {

					Map<String,Object> resultMap= (Map<String, Object>) dataObject.get("result");
					GlobalVariable.uid.put(store, resultMap.get("uid").toString());
					GlobalVariable.skey.put(store, resultMap.get("skey").toString());
					logger.info(String.format(" >> 授权信息获取成功：uid ： %s" , resultMap.get("uid") ));
					
					}
					else if(GlobalVariable.CallOnCode.equalsIgnoreCase(code)) {
						
						logger.warn(String.format(" >> 访问异常：code： %s, message ：%s ",code, message	));

					}else if(GlobalVariable.ParametersAbnormalCode.equalsIgnoreCase(code)) {
						logger.warn(String.format(" >> 参数异常 ：code： %s, message ：%s ",code, message	));
					}else {
						logger.warn(String.format(" >> 授权信息获取失败：code： %s, message ：%s ",code, message	));
					}
				}else {
					// Logs JobContext.getUserUrl(), which DataExtractor reads from the same key as
					// url.
					logger.error(String.format(" >> 授权信息获取失败, 请求失败 url:%s store : %s",JobContext.getUserUrl(),store) );
				}
			} catch (Exception e) {
				logger.error(String.format(" >> 授权信息获取失败, 请求失败 url:%s body : %s",JobContext.getUserUrl(),e.getMessage()) , e );
			}
		}
		
	}
}
