/*
 * A configuration item for snapshot elements that wraps a NameFilter, either given directly or
 * built by NameFilter.includeBeginsWith from code prefixes. A static check and an instance check
 * both limit the item to five element kinds.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import com.google.common.collect.Sets;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.snapshot.SnapshotElement;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Value;

@Value
public class StartWithCodeFilter
  implements SingleConfigurationItem<SnapshotElement> {

  /**
   * Immutable enum set of the five kinds the filter serves; any other element, such as TAG, makes
   * both checks return false.
   */
  private static final Set<SnapshotElement> APPLIES_TO =
    Sets.immutableEnumSet(
      SnapshotElement.FUNCTION,
      SnapshotElement.FLOW,
      SnapshotElement.PARAM,
      SnapshotElement.TEST,
      SnapshotElement.TEST_PACKAGE
    );

  @NotNull
  NameFilter nameFilter;

  public StartWithCodeFilter(Set<String> codePrefixes) {
    this(NameFilter.includeBeginsWith(codePrefixes));
  }

  public StartWithCodeFilter(NameFilter nameFilter) {
    // A null argument falls back to NameFilter.none(), so nameFilter is never null after
    // construction and the @NotNull constraint holds.
    this.nameFilter = nameFilter != null ? nameFilter : NameFilter.none();
  }

  public static boolean appliesTo(SnapshotElement snapshotElement) {
    return APPLIES_TO.contains(snapshotElement);
  }

  /**
   * Delegates to the static check, so callers can test an element without building an instance and
   * get the same answer.
   */
  @Override
  public boolean applicableTo(SnapshotElement snapshotElement) {
    return appliesTo(snapshotElement);
  }
}
