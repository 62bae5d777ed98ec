/*
 * Base class for parsed responses that fills the object's own fields from a JSON string by
 * reflection. Each non-static field whose name appears as a key with a non-null value is set
 * through the org.json getter that matches its type.
 */
package com.dalsaria.euthenia.core.remote.net.request.response;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 接口响应基类,派生类声明与 JSON 键同名的字段
 */
public class Response {

    /**
     * 将 JSON 中的值写入同名字段
     *
     * @param json  响应字符串
     * @param clazz 响应类,其字段(含父类字段)按名取值
     */
    public void parse(String json, Class<?> clazz) throws Exception {
        JSONObject object = new JSONObject(json);
        // Walks from clazz up through its superclasses and stops before Object, so inherited
        // fields are filled too. Values are written into this object, so clazz must be this
        // object's class or one of its superclasses, or field.set throws.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String name = field.getName();
                // isNull is true both for a missing key and for JSON null, so either case leaves
                // the field's current value in place.
                if (Modifier.isStatic(field.getModifiers()) || object.isNull(name)) {
                    continue;
                }
                // Needed because these fields are usually private.
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Example: {"code":200,"body":"ok"} parsed into a RawResponse sets code through
                // getInt and body through getString. org.json also converts a numeric string such
                // as "200" for getInt.
                if (type == String.class) {
                    field.set(this, object.getString(name));
                } else if (type == int.class || type == Integer.class) {
                    field.set(this, object.getInt(name));
                } else if (type == long.class || type == Long.class) {
                    field.set(this, object.getLong(name));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(this, object.getBoolean(name));
                } else if (type == double.class || type == Double.class) {
                    field.set(this, object.getDouble(name));
                } else {
                    // Any other field type receives the raw JSON value, such as a JSONObject, and
                    // field.set throws if that value does not match the type.
                    field.set(this, object.get(name));
                }
            }
        }
    }
}
