package com.valdador.pwfl.hook;

import java.lang.reflect.Proxy;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The hooks: the Spring beans that implement a hook interface.
 */
@Component
public class HookRegistry {

    @Autowired
    private ApplicationContext context;

    /** A hook of the type that passes each call on to every registered one (and answers null). */
    @SuppressWarnings("unchecked")
    public <T> T invoke(Class<T> type) {
        Collection<T> hooks = context.getBeansOfType(type).values();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            for (T hook : hooks) {
                method.invoke(hook, args);
            }
            return null;
        });
    }
}
