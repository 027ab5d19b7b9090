package io.oblevik.core.mp.api.dto.worksession;

import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Represents work session - contains info about session and original elements of session.
 */
@ToString(of = {"id", "startDate", "endDate", "status", "userName"})
public class WorkSession {

  // properties
  @Getter
  private int id;

  @Getter
  private Date startDate;

  @Getter
  private Date endDate;

  @Getter
  private WorkSessionStatus status;

  @Getter
  private String userName;

  @Getter
  @Setter
  private String description;

  @Getter
  private boolean remote;

  // The getter returns this live list, so changes through it alter the session.
  @Getter
  private List<WorkSessionElement> elements = new ArrayList<>();

  // constructors

  /**
   * Creates simple work session.
   *
   * @param id        Work session id.
   * @param startDate Start date work session.
   * @param endDate   End date work session
   * @param status    Status work session.
   * @param userName  User name.
   * @param elements  List of work session elements.
   */
  public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName, String description, List<WorkSessionElement> elements) {
    // The elements are copied into the session's own list. A null list gives an empty session.
    this(id, startDate, endDate, status, userName, description, false);
    setElements(elements);
  }

  /**
   * Creates simple work session.
   *
   * @param id          Work session id.
   * @param startDate   Start date work session.
   * @param endDate     End date work session
   * @param status      Status work session.
   * @param userName    User name.
   * @param description Work session description
   * @param remote      Remote flag.
   */
  public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName, String description, boolean remote) {
    this(id, startDate, endDate, status, userName, remote);
    this.description = description;
  }

  /**
   * Creates simple work session.
   *
   * @param id        Work session id.
   * @param startDate Start date work session.
   * @param endDate   End date work session
   * @param status    Status work session.
   * @param userName  User name
   */
  public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName) {
    this(id, startDate, endDate, status, userName, false);

  }

  /**
   * Creates simple work session.
   *
   * @param id        Work session id.
   * @param startDate Start date work session.
   * @param endDate   End date work session
   * @param status    Status work session.
   * @param userName  User name
   */
  public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName, boolean remote) {
    this.id = id;
    // The dates are copied, so later changes to the caller's Date objects do not reach this
    // session. startDate must be non-null. endDate may be null and stays null.
    this.startDate = new Date(startDate.getTime());
    this.endDate = endDate != null ? new Date(endDate.getTime()) : null;
    this.status = status;
    this.userName = userName;
    this.remote = remote;
  }

  /**
   * Sets list of work session elements.
   *
   * @param elements List of work session elements.
   */
  public void setElements(List<WorkSessionElement> elements) {
    // Replaces rather than appends. Passing the list from getElements clears it before the copy,
    // which leaves the session empty.
    this.elements.clear();
    if (elements != null) {
      this.elements.addAll(elements);
    }
  }

  public void addElement(WorkSessionElement element) {
    elements.add(element);
  }

  /**
   * Returns specified element by element type and element id.
   *
   * @param type      Work session element type.
   * @param elementId Work session element id.
   * @return Specified work session element or {@code null} if element doesn't exist.
   */
  public WorkSessionElement findElement(MpElementType type, int elementId) {
    // Returns the first match in list order.
    for (WorkSessionElement e : elements) {
      if (e.getElementType() == type && e.getElementId() == elementId) {
        return e;
      }
    }
    return null;
  }

  // Every element's code must be non-null, since equals is called on it. The region version is
  // compared null-safely, so null matches only elements with a null regionVersionId.
  public WorkSessionElement findElement(MpElementType type, String code, Integer regionVersionId) {
    for (WorkSessionElement e : elements) {
      if (e.getElementType() == type && e.getElementCode().equals(code) && Objects.equals(e.getRegionVersionId(), regionVersionId)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Returns specified elements by element type, operation and element code.
   *
   * @param type      Work session element type or {@code null} for all type of elements.
   * @param operation Work session element operation or {@code null} for all operation.
   * @param code      Work session element code or {@code null} for all elements with this attribute.
   * @return Specified work session elements by type, operation and code.
   */
  public List<WorkSessionElement> findElements(MpElementType type, MpOperation operation, String code) {
    // Each null argument matches everything. With all three null, every element is returned in a
    // new list.
    List<WorkSessionElement> result = new ArrayList<>();
    for (WorkSessionElement e : elements) {
      if (equalType(type, e) && equalOperation(operation, e) && equalCode(code, e)) {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * Indicates whether a parameter from this session.
   *
   * @param code Parameter code.
   * @return True if concrete parameter from this session, otherwise false.
   */
  public boolean parameterInSession(String code) {
    // A null code matches any parameter element.
    return elements.stream().anyMatch(e -> equalCode(code, e) && equalType(MpElementType.PARAMETER, e));
  }

  private boolean equalType(MpElementType type, WorkSessionElement e) {
    return type == null || type == e.getElementType();
  }

  private boolean equalOperation(MpOperation operation, WorkSessionElement e) {
    return operation == null || operation == e.getOperation();
  }

  private boolean equalCode(String code, WorkSessionElement e) {
    // Called on the argument, so an element's code may be null here.
    return code == null || code.equals(e.getElementCode());
  }

  /**
   * Returns size of elements of work session.
   *
   * @return Size of work session elements.
   */
  public int size() {
    return elements.size();
  }

  /**
   * Printing method for development tracking
   *
   * @return Loggable work session
   */
  public String print() {
    StringBuilder sb = new StringBuilder();
    sb.append(toString());
    // toString covers only id, dates, status and userName. The elements come from Printer.
    sb.append(Printer.print(elements, "work session elements"));
    return sb.toString();
  }

}
