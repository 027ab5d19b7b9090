package io.oblevik.core.utils;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Reads the property by which duplicates are grouped (e.g. a user's login or email).
 */
public final class DuplicatesFinder {

    private DuplicatesFinder() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * Reads the value through the bean's getter. A null bean gives null; an unknown property
     * throws the BeansException of the bean wrapper.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object bean, String propertyName) {
        if (bean == null) {
            return null;
        }
        return (T) new BeanWrapperImpl(bean).getPropertyValue(propertyName);
    }
}
