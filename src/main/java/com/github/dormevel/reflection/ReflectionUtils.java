/*
 * True for static methods, which Method.invoke accepts with a null target.
 */
package com.github.dormevel.reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

    public static boolean isStaticMethod(Method method) {
        return Modifier.isStatic(method.getModifiers());
    }

}
