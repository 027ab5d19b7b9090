/*
 * Resolves property names against a flat map of ContextProperty entries keyed by full dotted path,
 * recording each lookup in an EvaluationResult as valid or missing. A root context holds the
 * inspector and the profile code. Child contexts are created for sub-paths, for collection
 * elements and for values equal to "@@ctx"; they share the parent's map, result and profile and
 * prefix every lookup with their path. Collections resolve through a "<path>.$size" entry into a
 * ContextCollection of indexed children.
 */
package io.oblevik.core.mp.context;

import io.oblevik.core.mp.context.evaluation.EvaluationResult;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.helper.TypeConverter;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@Slf4j
public class Context extends OblevikContext {

    private static final TypeConverter TYPE = TypeConverter.getInstance();

    /**
     * Shared by reference with every child; set stores the name exactly as given without a path
     * prefix, so properties must be set under their full path.
     */
    private Map<String, ContextProperty> propertyMap = new HashMap<>();

    private @Getter
    EvaluationResult result = new EvaluationResult();

    private Context parent;
    private String path;
    private ContextInspector inspector;

    /**
     * Profile code, determining where context was called from.
     */
    private String currentProfileCode;

    public Context(ContextInspector inspector, String currentProfileCode) {
        this.inspector = inspector;
        this.currentProfileCode = currentProfileCode;
    }

    /**
     * With a null parent the new context keeps its own empty map and result, and toPath ignores
     * the given path.
     */
    public Context(Context parent, String path) {
        this.parent = parent;
        this.path = path;

        if (parent != null) {
            this.currentProfileCode = parent.currentProfileCode;
            this.propertyMap = parent.propertyMap;
            this.result = parent.result;
        }
    }

    public Context set(String propertyName, String type, Object value) {
        propertyMap.put(propertyName, new ContextProperty(propertyName, type, value));
        return this;
    }

    public void reset() {
        // Only this context's result is replaced; children created earlier still hold the previous
        // EvaluationResult object.
        this.result = new EvaluationResult();
        this.clear();
    }

    @Override
    public void clear() {
       // Only the inherited level values are cleared; the property map is left as it is.
       super.setLevelValues(null);
    }

    /**
     * Order matters: a collection path is checked before a sub-path, and both before a plain
     * lookup. isCollection also fills a child's inspector, which markPropertyAsMissing reads
     * through getInspector.
     */
    public Object get(String propertyName) {
       String propertyFullPath = toPath(propertyName);

        if (isCollection(propertyFullPath))
            return getCollection(propertyName);
        else if (isSubPath(propertyFullPath)) {
            log.debug("detected subpath: {}", propertyFullPath);
            return new Context(this, propertyFullPath);
        }

        ContextProperty property = propertyMap.get(propertyFullPath);

        if (property != null) {
            result.markValid(property);
            return checkSpecialValues(property, propertyFullPath);
        }

        // A property absent from the map returns null after being recorded as missing, together
        // with its inspector type when an inspector is available.
        markPropertyAsMissing(propertyFullPath);
        return null;
    }


    @Override
    protected Object getNull(){
        return SKIP_PARENT;
    }

    /**
     * Checks the raw key, not the path-prefixed key that get uses.
     */
    public boolean has(String key){
        return propertyMap.containsKey(key);
    }

    private Object checkSpecialValues(ContextProperty property, String path) {
        Object propertyValue = property.getValue();

        if ("@@ctx".equals(propertyValue)) {
            return new Context(this, path);
        } else {
            return propertyValue;
        }
    }

    private Object getCollection(String propertyName) {
        // For a child at "order" asking for "items", the size key is "order.items.$size"; when
        // that entry is missing the method returns null and records the entry as missing.
        String contextPropertyPath = toPath(propertyName + ".$size");
        ContextProperty sizeProperty = propertyMap.get(contextPropertyPath);

        if (sizeProperty == null) {
            markPropertyAsMissing(contextPropertyPath);
            return null;
        }

        result.markValid(sizeProperty);

        int size = getSize(sizeProperty);
        return new ContextCollection(this, toPath(propertyName), size);
    }

    private void markPropertyAsMissing(String contextPropertyPath) {
        ContextInspector contextInspector = getInspector();
        String type = contextInspector != null
                ? contextInspector.getType(contextPropertyPath, currentProfileCode) : null;
        result.markMissing(contextPropertyPath, type);
    }

    private int getSize(ContextProperty prop) {
        if (prop != null) {
            return TYPE.toIntegerHolder(prop.getValue());
        }
        return 0;
    }

    private String toPath(String property) {
        if (parent != null)
            return path + "." + property;
        else
            return property;
    }

    private boolean isCollection(String path) {
        ContextInspector contextInspector = getInspector();
        if (contextInspector != null) {
            return contextInspector.isCollection(normalizePath(path), currentProfileCode);
        }
        return false;
    }

    private boolean isSubPath(String path) {
        ContextInspector contextInspector = getInspector();
        if (contextInspector != null) {
            return contextInspector.isSubPath(normalizePath(path), currentProfileCode);
        }
        return false;
    }

    String normalizePath(String path) {
        // Strips index brackets from each segment so the inspector receives the path without
        // indices, for example "order.items[2].price" becomes "order.items.price".
        if (path.contains("[")) {
            String[] tokens = EngineUtil.split(path, '.');
            for(int i = 0; i < tokens.length; i++) {
                String token = tokens[i];
                int bracketIx = token.indexOf('[');
                if (bracketIx > -1) {
                    tokens[i] = token.substring(0, bracketIx);
                }
            }
            return StringUtils.join(tokens, '.');
        }
        return path;
    }

    private ContextInspector getInspector() {
        // Caches the inspector found up the parent chain, so later calls skip the walk.
        if (inspector == null && parent != null) {
            inspector = parent.getInspector();
        }
        return inspector;
    }
}
