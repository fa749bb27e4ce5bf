package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONObject;

/**
 * 响应结果
 *
 * @param code 状态码，200为成功
 * @param msg  消息
 * @param data 数据
 */
public record R<T>(Integer code, String msg, T data) {

    /**
     * 成功结果
     */
    public static <T> R<T> ok(T data) {
        return new R<>(200, "success", data);
    }

    /**
     * 以org.json形式取出数据，状态码非200时抛出业务异常
     */
    public Object parseResponseJson() {
        if (code == null || code != 200) {
            throw new ServiceException(msg, code);
        }
        return JSONObject.wrap(data);
    }
}
