/*
 * Thin wrappers over fastjson: parse a JSON array into a list of one class, and write any object
 * as JSON.
 */
package kd.bamp.bastax.common.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转换工具。
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
