// Stand-in for com.youdao.yjson.YJson (outside library): JSON to object, handed on to Gson.
package com.youdao.yjson;

import com.google.gson.Gson;

public class YJson {
    private static final Gson GSON = new Gson();

    public static <T> T getObj(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
