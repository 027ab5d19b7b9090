package io.oblevik.runtime.helper;

/**
 * SQL text helpers for logs and pretty printing.
 */
public final class SqlUtil {

    private SqlUtil() {
    }

    /**
     * The statement on one line: line breaks and runs of blanks outside quoted literals become a
     * single space, and the result is trimmed. Null gives null.
     */
    public static String printInline(String sql) {
        if (sql == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(sql.length());
        boolean inLiteral = false;
        boolean pendingSpace = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (!inLiteral && Character.isWhitespace(c)) {
                pendingSpace = sb.length() > 0;
                continue;
            }
            if (pendingSpace) {
                sb.append(' ');
                pendingSpace = false;
            }
            if (c == '\'') {
                inLiteral = !inLiteral;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
