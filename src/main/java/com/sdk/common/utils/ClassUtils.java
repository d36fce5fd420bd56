package com.sdk.common.utils;

import android.content.Context;

/**
 * Loads classes through the application's class loader.
 */
public class ClassUtils {

    private static final ClassUtils instance = new ClassUtils();

    public static ClassUtils getInstance() {
        return instance;
    }

    /**
     * @return the class, or null when it is not packaged
     */
    public Class<?> loadClass(Context context, String className) {
        try {
            return context.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
