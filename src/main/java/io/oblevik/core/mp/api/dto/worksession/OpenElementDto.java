package io.oblevik.core.mp.api.dto.worksession;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents selected element to open, which can be element from session or archival element.
 */
public class OpenElementDto implements TitleResolver {

  /**
   * Id of the element chosen to open. It differs from activeElementId when an older element is
   * opened.
   */
  @Getter
  private final int selectedElementId;

  /**
   * Name of selected element to open.
   */
  @Getter
  private final String selectedElementName;

  /**
   * The id of active element.
   */
  @Getter
  private final int activeElementId;

  /**
   * Setter only. Setting this marks the element as archival even when both ids are equal.
   */
  @Setter
  private boolean forcedArchive;

  /**
   * Creates Open Element DTO.
   *
   * @param selectedElementId   Selected element id.
   * @param selectedElementName Selected element name.
   * @param activeElementId     Active element id.
   */
  public OpenElementDto(int selectedElementId, String selectedElementName, int activeElementId) {
    this.selectedElementId = selectedElementId;
    this.selectedElementName = selectedElementName;
    this.activeElementId = activeElementId;
  }

  /**
   * Indicates if selected element is in archive.
   *
   * @return Flag indicating that archive is forced or selected element is not the active element.
   */
  public boolean isArchive() {
    // For example, selected 12 and active 15 counts as archive even without forcing.
    return forcedArchive || selectedElementId != activeElementId;
  }

  @Override
  public String getTitle() {
    // Archival elements get the "archive.element" message appended to the name.
    return selectedElementName + (isArchive() ? Messages.message("archive.element") : "");
  }
}
