/*
 * Records which SandboxAttributeDataType field defines an attribute's type.
 */
package io.oblevik.core.mp.context.definition;

public enum TypeDefinitionSource {
	SANDBOX_DEFINITION,
	SMART_PARAM;
}
