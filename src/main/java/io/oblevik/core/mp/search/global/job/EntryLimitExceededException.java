package io.oblevik.core.mp.search.global.job;

/**
 * Thrown when a search job produces more entries than allowed.
 */
class EntryLimitExceededException extends RuntimeException {

}
