/*
 * Single-method contract mapping an entry's level-value array to a replacement array.
 */
package io.oblevik.core.domain.mp;

@FunctionalInterface
public interface ParameterEntryTransformer {
	String[] transform(String[] levelValues);
}
