package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.manager.group.GroupElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Elements of one work session marked for update or for delete, keyed by element id. An element
 * is in at most one of the two: a later mark replaces the earlier one (update after delete
 * un-deletes, delete after update drops the pending update).
 */
public class ActionContainer<T extends GroupElement> {

  private final Map<Integer, T> toUpdate = new LinkedHashMap<>();
  private final Map<Integer, T> toDelete = new LinkedHashMap<>();

  public synchronized void setToUpdate(T e) {
    toDelete.remove(e.getElementId());
    toUpdate.put(e.getElementId(), e);
  }

  public synchronized void setToDelete(T e) {
    toUpdate.remove(e.getElementId());
    toDelete.put(e.getElementId(), e);
  }

  /** A copy; callers may change it. */
  public synchronized List<T> getToUpdate() {
    return new ArrayList<>(toUpdate.values());
  }

  /** A copy; callers may change it. */
  public synchronized List<T> getToDelete() {
    return new ArrayList<>(toDelete.values());
  }

  public synchronized boolean isToUpdate(String code, String ver) {
    return contains(toUpdate, code, ver);
  }

  public synchronized boolean isToDelete(String code, String ver) {
    return contains(toDelete, code, ver);
  }

  public synchronized void remove(int id) {
    toUpdate.remove(id);
    toDelete.remove(id);
  }

  public synchronized boolean isEmpty() {
    return toUpdate.isEmpty() && toDelete.isEmpty();
  }

  private boolean contains(Map<Integer, T> map, String code, String ver) {
    for (T e : map.values()) {
      if (Objects.equals(e.getElementCode(), code) && Objects.equals(version(e), ver)) {
        return true;
      }
    }
    return false;
  }

  private static String version(GroupElement e) {
    RegionVersionDto rv = e.getRegionVersion();
    return rv != null ? rv.getNumber() : null;
  }

  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder("ActionContainer[");
    sb.append("toUpdate=").append(describe(toUpdate));
    sb.append(", toDelete=").append(describe(toDelete));
    return sb.append(']').toString();
  }

  private List<String> describe(Map<Integer, T> map) {
    List<String> list = new ArrayList<>(map.size());
    for (T e : map.values()) {
      String ver = version(e);
      list.add(e.getElementCode() + (ver != null ? "@" + ver : "") + "#" + e.getElementId());
    }
    return list;
  }
}
