/*
 * Sorts work session rebase elements into a possible list and an impossible list. A rebase counts
 * as possible only while the impossible list is empty, so a status with no elements at all reports
 * possible. The getters return read-only views that still show elements added later.
 */
package io.oblevik.core.mp.api.dto.worksession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RebaseStatus {

  private List<WorkSessionRebaseElement> possibleToRebase = new ArrayList<>();

  private List<WorkSessionRebaseElement> impossibleToRebase = new ArrayList<>();

  public RebaseStatus() {
  }


  public boolean isRebasePossible() {
    return impossibleToRebase.isEmpty();
  }

  public boolean isRebaseNotPossible() {
    return !isRebasePossible();
  }

  public void addPossibleElement(WorkSessionRebaseElement element) {
    possibleToRebase.add(element);
  }

  public void addImpossibleElement(WorkSessionRebaseElement element) {
    impossibleToRebase.add(element);
  }

  public List<WorkSessionRebaseElement> getElementsToRebase() {
    return Collections.unmodifiableList(possibleToRebase);
  }

  public List<WorkSessionRebaseElement> getElementsNotToRebase() {
    return Collections.unmodifiableList(impossibleToRebase);
  }

}
