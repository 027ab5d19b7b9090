/*
 * Abstract base for a parameter level's code, label, type, foreign key and position. A JVM-wide
 * counter hands out temporary ids.
 */
package io.oblevik.core.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;

@ToString
public abstract class ParameterLevelDto {

    /**
     * Shared by all instances and reset only when the JVM restarts; setNewTmpId guards it with the
     * class lock.
     */
    private static int lastId = 0;

    @Getter @Setter
    private int id;
    @Getter @Setter
  private String code;
    @Getter @Setter
  private String label;
    @Getter @Setter
  private String type;
    @Getter @Setter
  private String foreignKey;
    @Getter @Setter
  private int index;
    @Getter @Setter
  private int newTmpId;

    /**
     * Keeps id out of the JSON that Jackson handles for this type.
     */
    @JsonIgnore
    public int getId() {
        return id;
    }

  /**
   * Locks on the class rather than the instance because lastId is static. The first call in a run
   * yields 1 and the next yields 2, whichever instance makes the call.
   */
  public synchronized void setNewTmpId() {
    synchronized (ParameterLevelDto.class) {
      this.newTmpId = lastId+1;
      lastId = this.newTmpId;
    }
  }

    /**
     * Copies every field except newTmpId, which the target keeps.
     */
    protected void copyTo(ParameterLevelDto level) {
        level.setId(id);
        level.setCode(code);
        level.setLabel(label);
        level.setType(type);
        level.setForeignKey(foreignKey);
        level.setIndex(index);
    }

  /**
   * Null-safe: two nulls count as equal, while null and "" differ.
   */
  protected boolean diff(String s1, String s2) {
    if (ObjectUtils.notEqual(s1, s2)) {
      return true;
    }
    return false;
  }

  public boolean isStringLengthValidation() {
    return "string".equalsIgnoreCase(type);
  }

  public boolean checkNewTmpIdIsNotZero() {
    return getNewTmpId() != 0;
  }

}
