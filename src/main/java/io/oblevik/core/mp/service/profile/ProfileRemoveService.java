package io.oblevik.core.mp.service.profile;

/**
 * Deletes a profile together with the objects and data that belong to it.
 */
public interface ProfileRemoveService {

  /**
   * Removes profile with all related objects and data, like:
   * <ul>
   *   <li>Elements (parameters, functions, domain elements, context types) and their data</li>
   *   <li>Regions</li>
   *   <li>Direct relations</li>
   * </ul>
   * @param profileCode the code of profile to be removed
   */
  void removeProfileWithAllRelatedElements(String profileCode);

}
