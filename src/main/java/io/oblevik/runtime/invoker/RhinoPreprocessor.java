package io.oblevik.runtime.invoker;

/**
 * Turns a stored function body into plain JavaScript: drops a byte order mark, unifies line breaks to '\n' and
 * replaces non-breaking spaces (pasted from documents) with spaces. It adds and removes no line, so the line
 * numbers of errors stay those of the body as written.
 */
public class RhinoPreprocessor {

    private final String rawBody;
    private String processed;

    public RhinoPreprocessor(String rawBody) {
        this.rawBody = rawBody;
    }

    public RhinoPreprocessor preprocess() {
        String body = rawBody == null ? "" : rawBody;
        if (!body.isEmpty() && body.charAt(0) == '\uFEFF') {
            body = body.substring(1);
        }
        processed = body.replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace('\u00A0', ' ')
                .replace('\u2028', '\n')
                .replace('\u2029', '\n');
        return this;
    }

    public String get() {
        if (processed == null) {
            preprocess();
        }
        return processed;
    }
}
