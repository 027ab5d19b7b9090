/*
 * Works out which tags to show as selected or addable for a group of items, once for the active
 * view and once across other region versions. Callers first pass each item's tag list to the
 * addTag methods and call incrementInOtherVersions for each other-version item. They then set
 * allTags and call prepareAllList. After that, the four getters return the resulting lists sorted
 * by name.
 */
package io.oblevik.core.mp.api.dto.category;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;

public class TagManagerDto {

  private static final Comparator<TagDto> COMPARE_BY_NAME = Comparator.comparing(TagDto::getName);
  @Setter
  private List<TagDto> allTags;
  /**
   * Number of items in the active view; a tag counts as selected only when its count reaches this
   * total.
   */
  private final int inActiveView;
  private int inOtherVersions;
  /**
   * Counts per tag, keyed by TagDto's equals and hashCode; a tag that appears twice in one list is
   * counted twice.
   */
  private Map<TagDto, Integer> tagInActiveView = new HashMap<>();
  private Map<TagDto, Integer> tagInOtherVersions = new HashMap<>();
  private List<TagDto> toAddWithoutRegions = new ArrayList<>(); // unselected tags in active version
  private List<TagDto> selectedWithoutRegions = new ArrayList<>(); // selected tags in active version
  private List<TagDto> toAddForRegions = new ArrayList<>();     // unselected tags in all versions
  private List<TagDto> selectedForRegions = new ArrayList<>();  // selected tags in all versions

  public TagManagerDto(int inActiveView) {
    this.inActiveView = inActiveView;
  }

  public void incrementInOtherVersions() {
    inOtherVersions++;
  }

  public void addTagInActiveView(List<TagDto> tags) {
    storeIncrementedTag(tags, tagInActiveView);
  }

  public void addTagInOtherVersions(List<TagDto> tags) {
    storeIncrementedTag(tags, tagInOtherVersions);
  }

  private void storeIncrementedTag(List<TagDto> tags, Map<TagDto, Integer> tagsWithCounter) {
    for (TagDto tag : tags) {
      Integer integer = tagsWithCounter.getOrDefault(tag, 0);
      integer = integer + 1;
      tagsWithCounter.put(tag, integer);
    }
  }

  /**
   * Each tag lands in exactly one of the two without-regions lists and one of the two for-regions
   * lists. The lists are never cleared, so a second call adds every tag again.
   */
  public void prepareAllList() {
    for (TagDto tag : allTags) {
      Integer forRegion = tagInOtherVersions.get(tag);
      boolean toSelect = processWithoutRegion(tag);
      processWithRegion(tag, forRegion, toSelect);
    }
  }

  private void processWithRegion(TagDto tag, Integer forRegion, boolean toSelect) {
    if (forRegion != null) {
      // A tag is selected for regions only when every active-view item has it and every
      // other-version item has it too. For example, with inActiveView 3 and inOtherVersions 2,
      // counts of 3 and 2 select the tag, while counts of 3 and 1 put it in toAddForRegions.
      boolean toSelectInRegion = forRegion == inOtherVersions;
      if (toSelect && toSelectInRegion) {
        selectedForRegions.add(tag);
      } else {
        toAddForRegions.add(tag);
      }
    } else {
      toAddForRegions.add(tag);
    }
  }

  private boolean processWithoutRegion(TagDto tag) {
    boolean toSelect = false;
    Integer withoutRegion = tagInActiveView.get(tag);
    if (withoutRegion != null) {
      if (withoutRegion == inActiveView) {
        selectedWithoutRegions.add(tag);
        toSelect = true;
      } else {
        toAddWithoutRegions.add(tag);
      }
    } else {
      toAddWithoutRegions.add(tag);
    }
    return toSelect;
  }

  public List<TagDto> getToAddWithoutRegions() {
    // Sorts in place and returns the live list, so changes a caller makes to it affect this
    // object.
    toAddWithoutRegions.sort(COMPARE_BY_NAME);
    return toAddWithoutRegions;
  }

  public List<TagDto> getSelectedWithoutRegions() {
    selectedWithoutRegions.sort(COMPARE_BY_NAME);
    return selectedWithoutRegions;
  }

  public List<TagDto> getToAddForRegions() {
    toAddForRegions.sort(COMPARE_BY_NAME);
    return toAddForRegions;
  }

  public List<TagDto> getSelectedForRegions() {
    selectedForRegions.sort(COMPARE_BY_NAME);
    return selectedForRegions;
  }

}
