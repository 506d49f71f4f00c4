package com.talrarex.util.scheduledTasks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A task that calls a static method of a class with the given arguments; its result is the
 * method's.
 */
public class MemoryTask extends AbstractTask {

    private final Method method;
    private final Object[] args;

    public MemoryTask(String key, Class<?> target, String methodName, Class<?>[] types, Object[] args) {
        super(key);
        try {
            this.method = target.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        this.args = args;
    }

    @Override
    protected Object call() throws Exception {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
