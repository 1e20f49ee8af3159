/*
 * Pairs a reflected Method with the object to invoke it on, which is null for static methods.
 * Constructors either take the Method directly, look it up by name and parameter types, or scan by
 * name alone and require exactly one match. Every lookup uses only the methods declared by the
 * class itself, so inherited methods are not found.
 */
package com.github.dormevel.reflection;

import java.lang.reflect.Method;

/**
 * Auto detect and retrieve convenient {@link Method}, scan over class and object, found unique one.
 */
public class MethodContainer {
    private Object invokeFrom;
    private Method method;

    public MethodContainer(Object invokeFrom, Method method) {
        this.invokeFrom = invokeFrom;
        this.method = method;
    }

    public MethodContainer(Object invokeFrom, String methodName, Class<?>... paramTypes) {
        try {
            // getClass() gives the runtime class, so a method declared only in a superclass ends
            // in "Invalid method".
            this.method = invokeFrom.getClass().getDeclaredMethod(methodName, paramTypes);
            this.invokeFrom = invokeFrom;
        } catch (Exception e) {
            throw new RuntimeException("Invalid method: " + methodName);
        }
    }

    public MethodContainer(Object invokeFrom, String methodName) {
        Method targetMethod = null;
        Method[] methods = invokeFrom.getClass().getDeclaredMethods();
        // Overloads count as separate matches, so a name with two signatures fails with "More than
        // one method found".
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                if (null != targetMethod) {
                    throw new RuntimeException("More than one method found: " + methodName);
                } else {
                    targetMethod = method;
                }
            }
        }
        if (null == targetMethod) {
            throw new RuntimeException("No method found: " + methodName);
        }
        this.method = targetMethod;
        this.invokeFrom = invokeFrom;
    }

    public MethodContainer(Class<?> invokeType, String methodName, Class<?>... paramTypes) {
        try {
            Method targetMethod = invokeType.getDeclaredMethod(methodName, paramTypes);
            // This exception is caught below and rethrown as "Invalid method", so callers never
            // see the "Non-static" message.
            if (!ReflectionUtils.isStaticMethod(targetMethod)) {
                throw new RuntimeException("Non-static method: " + methodName);
            }
            this.method = targetMethod;
            this.invokeFrom = null;
        } catch (Exception e) {
            throw new RuntimeException("Invalid method: " + methodName);
        }
    }

    public MethodContainer(Class<?> invokeType, String methodName) {
        Method targetMethod = null;
        Method[] methods = invokeType.getDeclaredMethods();
        for (Method method : methods) {
            // Instance methods with the same name are ignored, so only static overloads can cause
            // the duplicate error.
            if (method.getName().equals(methodName) && ReflectionUtils.isStaticMethod(method)) {
                if (null != targetMethod) {
                    throw new RuntimeException("More than one method found: " + methodName);
                } else {
                    targetMethod = method;
                }
            }
        }
        if (null == targetMethod) {
            throw new RuntimeException("No method found: " + methodName);
        }
        this.method = targetMethod;
        this.invokeFrom = null;
    }

    public Method getMethod() {
        return method;
    }

    public Object getInvokeFrom() {
        return invokeFrom;
    }

}
