/*
 * Kinds of work session element. Jackson builds them through create, which matches names ignoring
 * case and returns null for null or unknown text.
 */
package io.oblevik.core.mp.api.dto.worksession;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum MpElementType {
  PARAMETER,
  FUNCTION,
  UTIL_FUNCTION,
  DOMAIN_OBJECT,
  FLOW;

  @JsonCreator
  public static MpElementType create(String value) {
    if (value == null) {
      return null;
    }
    for (MpElementType op : values()) {
      if (op.name().equalsIgnoreCase(value)) {
        return op;
      }
    }
    return null;
  }
}
