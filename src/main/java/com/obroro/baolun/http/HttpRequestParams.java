/*
 * Collects request parameters in a TreeMap, so both the form text and the signing text list names
 * in sorted order whatever the put order. Values are stored through String.valueOf.
 */
package com.obroro.baolun.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求参数，按名字排序；值为null的参数不发送
 */
public class HttpRequestParams {
    final TreeMap<String, String> params = new TreeMap<>();

    public HttpRequestParams put(String key, Object value) {
        // Skipping null means put("x", null) keeps any earlier value for x; putting a name again
        // overwrites its value.
        if (value != null)
            params.put(key, String.valueOf(value));
        return this;
    }

    /** 表单编码(UTF-8)，用于POST的body和GET的地址 */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                // For example {a="x y", b=2} gives "a=x+y&b=2"; empty params give "".
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this is not reached in practice.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /** 签名用的原文：按名字排序的 name=value，以&连接，值不编码 */
    public String toSignString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // The same params give "a=x y&b=2".
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toSignString();
    }
}
