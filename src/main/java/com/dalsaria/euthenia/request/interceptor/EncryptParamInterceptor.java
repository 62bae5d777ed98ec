/*
 * Turns the three typed parameter maps of a request into the string request parameters that the
 * GET and POST tasks send. For secret-encrypted requests, all parameters plus a validate value are
 * merged into one JSON object, AES-encrypted with the manager's secret and sent under "key".
 * Key-encrypted requests are handled the same way but without validate and with a literal key. Any
 * other request has every entry copied into the request map as is. Encryption reads getParams, so
 * interceptors that add parameters must run earlier.
 */
package com.dalsaria.euthenia.request.interceptor;

import com.dalsaria.euthenia.request.task.RequestInterceptor;
import com.dalsaria.euthenia.request.task.RequestParams;
import com.dalsaria.euthenia.macro.ValidateUtils;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.util.AESUtil;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 参数加密
 *
 */
public class EncryptParamInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestParams<?> requestParams) throws Throwable {
        if (requestParams.needSecretEncrypt()) {
            // The object is filled from three maps in turn, and a later map replaces an earlier
            // entry of the same name. For example, a string "a" followed by a JSON object "a"
            // leaves the object.
            JSONObject jsonObject = new JSONObject();
            {
                TreeMap<String, String> params = requestParams.getParams();

                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // putOpt ignores a null key or value, so such entries are left out of the
                        // payload instead of causing a failure.
                        jsonObject.putOpt(entry.getKey(), entry.getValue());
                    }
                }
            }
            {
                TreeMap<String, JSONObject> params = requestParams.getJsonObjectParams();

                if (params != null) {
                    for (Map.Entry<String, JSONObject> entry : params.entrySet()) {
                        jsonObject.putOpt(entry.getKey(), entry.getValue());
                    }
                }
            }
            {
                TreeMap<String, JSONArray> params = requestParams.getJsonArrayParams();

                if (params != null) {
                    for (Map.Entry<String, JSONArray> entry : params.entrySet()) {
                        jsonObject.putOpt(entry.getKey(), entry.getValue());
                    }
                }
            }
            // validate is put after all parameter maps, so it replaces any parameter also named
            // validate.
            jsonObject.put("validate", ValidateUtils.getValidate());

            // Only the ciphertext is added. The plain entries are not copied out, so they travel
            // only inside the encrypted value.
            requestParams.putRequestParam("key", AESUtil.encrypt(getSecret(), jsonObject.toString()));
        } else if (requestParams.needKeyEncrypt()) {
            JSONObject jsonObject = new JSONObject();
            {
                TreeMap<String, String> params = requestParams.getParams();

                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        jsonObject.putOpt(entry.getKey(), entry.getValue());
                    }
                }
            }
            {
                TreeMap<String, JSONObject> params = requestParams.getJsonObjectParams();

                if (params != null) {
                    for (Map.Entry<String, JSONObject> entry : params.entrySet()) {
                        jsonObject.putOpt(entry.getKey(), entry.getValue());
                    }
                }
            }
            {
                TreeMap<String, JSONArray> params = requestParams.getJsonArrayParams();

                if (params != null) {
                    for (Map.Entry<String, JSONArray> entry : params.entrySet()) {
                        jsonObject.putOpt(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Unlike the secret branch, no validate field is added, and the AES key is the UTF-8
            // bytes of a literal instead of the manager secret.
            requestParams.putRequestParam("key", AESUtil.encrypt("AES_KEY_16_BYTES".getBytes("UTF-8"), jsonObject.toString()));
        } else {
            {
                // Unencrypted requests copy entries from the three maps in the same order as the
                // branches above. The request map then becomes the final string parameters.
                TreeMap<String, String> params = requestParams.getParams();

                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        requestParams.putRequestParam(entry.getKey(), entry.getValue());
                    }
                }
            }
            {
                TreeMap<String, JSONObject> params = requestParams.getJsonObjectParams();

                if (params != null) {
                    for (Map.Entry<String, JSONObject> entry : params.entrySet()) {
                        requestParams.putRequestParam(entry.getKey(), entry.getValue());
                    }
                }
            }
            {
                TreeMap<String, JSONArray> params = requestParams.getJsonArrayParams();

                if (params != null) {
                    for (Map.Entry<String, JSONArray> entry : params.entrySet()) {
                        requestParams.putRequestParam(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * 获取 secret
     *
     * @return byte[]
     */
    private static byte[] getSecret() {
        // The secret is read from the manager on every call, so a changed secret applies to the
        // next encrypted request.
        return DalsariaAdManager.getInstance().getSecret();
    }

}
