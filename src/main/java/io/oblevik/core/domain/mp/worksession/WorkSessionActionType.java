/*
 * Kinds of work session actions, stored by name in WorkSessionAction.type.
 */
package io.oblevik.core.domain.mp.worksession;

public enum WorkSessionActionType {
    DELETE_DOMAIN_TYPE, DELETE_DOMAIN_TYPE_COLLECTION
}
