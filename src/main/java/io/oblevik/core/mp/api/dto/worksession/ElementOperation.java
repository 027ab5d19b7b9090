/*
 * Maps the three MpOperation values to the element operations of the same name. RENAME, ATTACH and
 * DETACH have no MpOperation source.
 */
package io.oblevik.core.mp.api.dto.worksession;

/**
 * Session operation on elements.
 */
public enum ElementOperation {
  CREATE,
  UPDATE,
  DELETE,
  RENAME,
  ATTACH,
  DETACH;

  public static ElementOperation from(MpOperation operation) {
    switch (operation) {
      case CREATE:
        return CREATE;
      case UPDATE:
        return UPDATE;
      case DELETE:
        return DELETE;
      // Not reached by the three current MpOperation constants; any other value throws an error.
      default:
        throw new IncompatibleClassChangeError();
    }
  }

}
