package com.sdk.common.utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Finds and creates classes by name, for adapters that may or may not be packaged.
 */
public class ReflectionUtils {

    public static boolean findClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Creates the class through its no-argument constructor, typed as the given base type.
     */
    public static <T> T instantiateClassWithConstructor(String className, Class<T> type)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
    }
}
