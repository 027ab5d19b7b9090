/*
 * Single-method contract for objects that supply a display title.
 */
package io.oblevik.core.mp.api.dto.worksession;

@FunctionalInterface
public interface TitleResolver {
  String getTitle();
}
