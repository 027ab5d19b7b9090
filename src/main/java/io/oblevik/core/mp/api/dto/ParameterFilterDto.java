/*
 * Holds a saved filter: its name, description, serialized filter text, owner and scope flags. It
 * classifies the filter by looking for fixed key fragments inside the filter text. The is... tests
 * are plain substring checks on a form where each key is followed by " : ", so text serialized
 * with other spacing matches none of them. getType and getTitle build on those tests. Equality and
 * hashing use only the name, so two filters with the same name count as one in sets and maps.
 */
package io.oblevik.core.mp.api.dto;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.mp.api.dto.worksession.TitleResolver;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class ParameterFilterDto implements TitleResolver {

  public static final String PROPERTY_ID = "id";
  public static final String PROPERTY_ACTIONS = "actions";
  public static final String PROPERTY_DESCRIPTION = "description";
  public static final String PROPERTY_NAME = "name";

  private static final int MAX_DESCRIPTION_LENGTH = 255;

  public enum FilterType {
    PARAMETER, FUNCTION, SESSION, DOMAIN, FLOW
  }

  @Getter @Setter
  private Integer id;
  @Getter
  @Size(min = 1, max = 32, message = "{common.incorrect.name.length}")
  private String name = "";
  @Getter @Setter
  @Size(max = MAX_DESCRIPTION_LENGTH, message = "{common.incorrectDescription}")
  private String description = "";
  @Getter @Setter
  private String filter;

  private String owner;
  @Getter @Setter
  private Integer ownerId;
  @Getter @Setter
  private Object source;

  @Getter @Setter
  private boolean global;

  public void setName(String name) {
    this.name = name.length() > 32 ? name.substring(0,29) + "..." : name;
  }

  /**
   * When no owner has been set, the name of the currently logged-in user is returned instead of
   * null.
   */
  public String getOwner() {
    if (owner == null) {
      return LoginHelper.getCurrentUserName();
    } else {
      return owner;
    }
  }
  public void setOwner(String owner) {
    this.owner = owner;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 17;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ParameterFilterDto other = (ParameterFilterDto) obj;
    if (name == null) {
      return other.name == null;
    }
    return name.equals(other.name);
  }

  @Override
  public String getTitle() {
    if (isFunctions()) {
      return Messages.message("parameter.filter.function");
    }
    if (isOneParameter()) {
      return Messages.message("parameter.filter.parameter");
    }
    return Messages.message("parameter.filter.parameters");
  }

  /**
   * filter must be non-null for this and every other instance test.
   */
  public boolean isOneParameter() {
    return filter.contains("singleParameter\" : {");
  }

  public boolean isOneFunction() {
    return filter.contains("singleFunctionCode\" : \"");
  }

  public boolean isOneFlow() {
    return filter.contains("singleFlowCode\" : \"");
  }

  public boolean isDomain() {
    return filter.contains("domainNode\" : ");
  }

  public boolean isFunctions() {
    return isFunctions(filter);
  }
  public boolean isFlows() {
    return isFlows(filter);
  }
  public boolean isParameters() {
    return isParameters(filter);
  }

  public boolean isSession() {
    return filter.contains("sessionFilter\" : {");
  }

  /**
   * The static forms take raw filter text, so callers can classify it without building a dto.
   */
  public static boolean isParameters(String filterString) {
    return filterString.contains("manyParameters\" : {");
  }
  public static boolean isFunctions(String filterString) {
    return filterString.contains("manyFunctions\" : {");
  }

  public static boolean isFlows(String filterString) {
    return filterString.contains("manyFlows\" : {");
  }

  /**
   * Checks run in a fixed order and the first match wins: function, then parameter, then flow,
   * then session. A filter that matches none of these is reported as DOMAIN without calling
   * isDomain.
   */
  public FilterType getType() {
    if (isFunctions() || isOneFunction()) {
      return FilterType.FUNCTION;
    } else if (isParameters() || isOneParameter()) {
      return FilterType.PARAMETER;
    } else if (isFlows() || isOneFlow()) {
      return FilterType.FLOW;
    } else if (isSession()) {
      return FilterType.SESSION;
    } else {
      return FilterType.DOMAIN;
    }
  }
}
