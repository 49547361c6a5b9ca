package com.brirezo.cdi.generic.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * 替身（stand-in）：通用对接模块的JsonAPI实现，基于Jackson，Spring bean名为jacksonJsonAPI。
 */
public class JacksonJsonAPI implements JsonAPI {

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String toJson(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }

    @Override
    public Map<String, Object> parseToMap(String json) throws IOException {
        return mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
    }
}
