package io.oblevik.common.utils.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * A UTF-8 reader over a class-path resource (path without a leading slash, e.g.
     * io/oblevik/core/suggestionTemplate.ftl).
     *
     * @throws FileNotFoundException when the resource does not exist
     */
    public static BufferedReader getBufferedReader(String classpathResource) throws IOException {
        String path = classpathResource.startsWith("/") ? classpathResource.substring(1) : classpathResource;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceUtils.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("class-path resource not found: " + classpathResource);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
