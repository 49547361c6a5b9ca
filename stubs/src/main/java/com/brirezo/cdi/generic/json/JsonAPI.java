package com.brirezo.cdi.generic.json;

import java.io.IOException;
import java.util.Map;

/**
 * 替身（stand-in）：通用对接模块（generic CDI module）的JSON接口，只含本项目调用的方法。
 */
public interface JsonAPI {

    String toJson(Object object) throws IOException;

    Map<String, Object> parseToMap(String json) throws IOException;
}
