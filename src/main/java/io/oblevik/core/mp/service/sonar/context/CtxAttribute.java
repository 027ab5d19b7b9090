/*
 * Describes one attribute of a context node. A null node marks a simple value, a non-null node is
 * the type the attribute holds, and the collection flag marks a list of it.
 */
package io.oblevik.core.mp.service.sonar.context;

import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@EqualsAndHashCode
public final class CtxAttribute {
	
	@Getter private final CtxNode node;
	@Getter private final boolean collection;
	
	public boolean isSimpleType() {
		return node == null;
	}

	public boolean isSingleEntity() {
		return node != null && !collection;
	}
	
	public CtxAttribute deCollection() {
		return new CtxAttribute(node, false);
	}
	
	/**
	 * Collection is checked first, so a collection of simple values reports COLLECTION. NODE is
	 * returned only for a single attribute with a node.
	 */
	public CtxPathParam.CtxAttrType getAttrType() {
		if(isCollection()) {
			return CtxPathParam.CtxAttrType.COLLECTION;
		} else if(isSimpleType()) {
			return CtxPathParam.CtxAttrType.VALUE;
		}
		return CtxPathParam.CtxAttrType.NODE;
	}

}
