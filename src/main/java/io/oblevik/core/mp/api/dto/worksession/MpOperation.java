/*
 * Work session operations, each holding a string value equal to its name. Jackson builds them
 * through create, which matches toString ignoring case and returns null for null or unknown text.
 * isDelete and isChange split the constants into the same two groups held in the unmodifiable
 * OP_DELETES and OP_CHANGES sets.
 */
package io.oblevik.core.mp.api.dto.worksession;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import lombok.Getter;

@Getter
public enum MpOperation {
  CREATE("CREATE"),
  UPDATE("UPDATE"),
  DELETE("DELETE");

  private String value;

  MpOperation(String value) {
    this.value = value;
  }

  @JsonCreator
  public static MpOperation create(String value) {
    if (value == null) {
      return null;
    }
    for (MpOperation op : values()) {
      if (op.toString().equalsIgnoreCase(value)) {
        return op;
      }
    }
    return null;
  }

  public boolean isDelete() {
    return this == DELETE;

  }

  public boolean isChange() {
    return this == CREATE || this == UPDATE;
  }

  public static final Set<MpOperation> OP_DELETES = Collections.unmodifiableSet(Sets.newHashSet(DELETE));
  public static final Set<MpOperation> OP_CHANGES = Collections.unmodifiableSet(Sets.newHashSet(CREATE, UPDATE));
}
