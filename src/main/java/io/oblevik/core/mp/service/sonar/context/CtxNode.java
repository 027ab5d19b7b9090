/*
 * Represents a context type node with its attributes by name. Equality and hash use only the id,
 * so CtxAttribute equality, which includes its node, rests on that id.
 */
package io.oblevik.core.mp.service.sonar.context;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import lombok.Setter;

public class CtxNode {

	private final int id;
	@Setter private Map<String, CtxAttribute> attributes;
	
	public CtxNode(int id) {
		this.id = id;
		// Starts with an empty map, so lookups before setAttributes return null instead of
		// failing.
		this.attributes = Collections.emptyMap();
	}
	
	public Collection<CtxAttribute> getAttributes() {
		return attributes.values();
	}
	
	public CtxAttribute getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CtxNode ctxNode = (CtxNode) o;
		return id == ctxNode.id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

}
