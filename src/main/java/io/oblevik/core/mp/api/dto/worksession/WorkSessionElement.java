package io.oblevik.core.mp.api.dto.worksession;

import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Date;
import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Represents element of session like parameter, function, domain object and operation made on it
 * (create, update, delete) in given session.
 */
@NoArgsConstructor
public class WorkSessionElement {

  @Getter
  @Setter
  private int id;

  /**
   * Work session id.
   */
  @Getter
  @Setter
  private int sessionId;

  /**
   * Create date.
   */
  @Getter
  @Setter
  private Date createDate;

  /**
   * Date of upsert/delete - operation in session on element.
   */
  @Getter
  @Setter
  private Date operationDate;


  /**
   * Session element type.
   */
  @Getter
  @Setter
  private MpElementType elementType;

  /**
   * Element operation type.
   */
  @Getter
  @Setter
  private MpOperation operation;

  /**
   * Work session element code.
   */
  @Getter
  @Setter
  private String elementCode;

  /**
   * Concrete work session element id.
   */
  @Getter
  @Setter
  private int elementId;

  /**
   * Region version id.
   */
  @Getter
  @Setter
  private Integer regionVersionId;

  /**
   * Region code and version separated by '/'.
   */
  @Getter
  @Setter
  private String region;



  /**
   * Element id of original element, before start of session.
   */
  @Getter
  @Setter
  private Integer baseElementId;

  @Getter
  @Setter
  private Integer groupId;

  @Getter
  @Setter
  private String profileCode;


  /**
   * region must hold "code/version". For example, "abc/2" gives code "abc" and version "2". A
   * value without '/' throws ArrayIndexOutOfBoundsException, and segments past the second are
   * ignored. The profile comes from the argument, not the profileCode field.
   */
  public Optional<RegionVersionIdentifier> getVersionIdentifier(String profileCode) {
    if (region == null) {
      return Optional.empty();
    }
    String[] tokens = region.split("/");
    return Optional.of(new RegionVersionIdentifier(profileCode, tokens[0], tokens[1]));
  }

  @Override
  public String toString() {
    // Leaves out region, profileCode and createDate.
    return "WSE[" + elementType + "/" + operation + ", wse.id=" + id + ", elemId=" + elementId + ", elemCode=" + elementCode + ", baseElemId="
        + baseElementId + ", groupId=" + groupId + ", sid=" + sessionId + ", opDt=" + operationDate + ", rv=" + regionVersionId + "]";
  }
}
