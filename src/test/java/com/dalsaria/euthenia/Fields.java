/*
 * Sets fields on any object by reflection, searching the object's class and then each superclass
 * for every given field name.
 */
package com.dalsaria.euthenia;

import java.lang.reflect.Field;

/**
 * Fills the private fields of the ad entities, as a parser would.
 */
public final class Fields {
    private Fields() {
    }

    public static <T> T set(T target, Object... namesAndValues) throws Exception {
        // Arguments alternate name then value, so names sit at even indexes; an odd count reaches
        // past the array end on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Class<?> type = target.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField((String) namesAndValues[i]);
                    field.setAccessible(true);
                    field.set(target, namesAndValues[i + 1]);
                    break;
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        }
        return target;
    }
}
