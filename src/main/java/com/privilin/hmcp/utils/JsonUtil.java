/*
 * Serializes any object with fastjson's default settings.
 */
package com.privilin.hmcp.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of the SDK's report beans, through fastjson.
 */
public class JsonUtil {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
