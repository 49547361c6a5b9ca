/*
 * Builds an insertion-ordered map from a multi-valued configuration key, splitting each value at
 * its first colon.
 */
package com.brirezo.cdi.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * 配置项转换为Map
 * 
 */
public class MapTransUtil {

	/**
	 * 将 key 对应的 code:value 列表转换为Map（按第一个':'拆分）
	 */
	public static Map<String, String> parsePropertyMap(Configuration configuration, String key) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String entry : configuration.getStringArray(key)) {
			int index = entry.indexOf(':');
			// index > 0 drops values with no colon or nothing before it; "a:b:c" gives a → "b:c",
			// and a repeated code keeps its first position but takes the last value.
			if (index > 0) {
				map.put(entry.substring(0, index).trim(), entry.substring(index + 1).trim());
			}
		}
		return map;
	}

}
