package io.oblevik.runtime.model;

import io.oblevik.runtime.core.domain.AttributeValueProvider;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.exception.OblevikIllegalStateException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * An attribute of a domain object. The raw value is a literal or names a function, parameter,
 * util function or flow, as told by the raw type. Attributes defined by the object's type keep
 * their type-level definition (with the default value) in {@link #getAttribute()}; local
 * attributes and definitions themselves have none.
 */
@Getter
public class DomainAttribute {

    private final String code;
    private final String name;
    private final String description;
    private final String type;
    private final Type rawType;
    private final String rawValue;
    @Getter(AccessLevel.NONE)
    private final DomainAttribute attribute;
    @Getter(AccessLevel.NONE)
    private final AttributeValueProvider valueProvider;
    @Setter(AccessLevel.PACKAGE)
    private DomainObject domainObject;

    public DomainAttribute(String code, String name, String description, String type, Type rawType, String rawValue,
                           DomainAttribute attribute, AttributeValueProvider valueProvider) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.type = type;
        this.rawType = rawType;
        this.rawValue = rawValue;
        this.attribute = attribute;
        this.valueProvider = valueProvider;
    }

    /**
     * The type-level definition of this attribute, or the attribute itself when it has none.
     */
    public DomainAttribute getAttribute() {
        return attribute != null ? attribute : this;
    }

    public String getPath() {
        return (domainObject != null ? domainObject.getPath() : "") + "." + code;
    }

    /**
     * A literal (or an attribute without raw type) gives its raw text; a reference is evaluated
     * against the context through the engine's value provider.
     */
    public Object getValue(ParamContext ctx) {
        if (rawType == null || rawType == Type.LITERAL || rawValue == null) {
            return rawValue;
        }
        if (valueProvider == null) {
            throw new OblevikIllegalStateException("no value provider to evaluate domain attribute " + getPath());
        }
        return valueProvider.getValue(this, getPath(), ctx);
    }

    @Override
    public String toString() {
        String prefix = rawType == null ? "" : rawType.getPrefix();
        return "DomainAttribute[" + getPath() + "=" + (prefix.isEmpty() ? "" : prefix + " ") + rawValue + "]";
    }
}
