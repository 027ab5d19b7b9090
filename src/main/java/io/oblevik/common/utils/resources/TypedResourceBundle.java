package io.oblevik.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A typed bundle read from one resource file by a TypedControl.
 *
 * @param <T> type of the values
 */
public class TypedResourceBundle<T> extends AbstractTypedResourceBundle<T> {

    private final Map<String, T> values;

    protected TypedResourceBundle(Map<String, T> values) {
        this.values = Map.copyOf(values);
    }

    @Override
    protected Map<String, T> getValues() {
        return values;
    }

    /**
     * Loads {@code <baseName>_<locale>.<format>} class-path resources for the given formats (file
     * extensions) and turns each into a TypedResourceBundle through readMap.
     *
     * @param <T> type of the values
     */
    public abstract static class TypedControl<T> extends ResourceBundle.Control {

        private final List<String> formats;

        protected TypedControl(List<String> formats) {
            this.formats = List.copyOf(formats);
        }

        @Override
        public List<String> getFormats(String baseName) {
            return formats;
        }

        /**
         * Bundles are not kept in the JDK cache: callers cache them, and a new control (e.g. with
         * another renderer) must read the files again.
         */
        @Override
        public long getTimeToLive(String baseName, Locale locale) {
            return TTL_DONT_CACHE;
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IOException {
            if (!formats.contains(format)) {
                return null;
            }
            String resourceName = toResourceName(toBundleName(baseName, locale), format);
            URL url = loader.getResource(resourceName);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            if (reload) {
                connection.setUseCaches(false);
            }
            try (InputStream in = connection.getInputStream(); BufferedInputStream buffered = new BufferedInputStream(in)) {
                Map<String, T> map = readMap(buffered);
                return new TypedResourceBundle<>(map == null ? Map.of() : map);
            }
        }

        protected abstract Map<String, T> readMap(BufferedInputStream in) throws IOException;
    }
}
