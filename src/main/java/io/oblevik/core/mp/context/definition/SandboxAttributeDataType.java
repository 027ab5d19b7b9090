package io.oblevik.core.mp.context.definition;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * Container to hold information about type of {@link SandboxAttribute}.
 * Due to versatility of Oblevik's {@link SandboxAttribute#getDataType()},
 * one of the <code>type</code> fields is null.
 * Depending of which field is not null, {@link TypeDefinitionSource} is resolved.
 * <br/>
 * <br/>
 * if <code>sandboxType</code> field is not null => {@link TypeDefinitionSource#SANDBOX_DEFINITION},
 * if <code>smartParamTypeName</code> is not null => {@link TypeDefinitionSource#SMART_PARAM}.
 */
@Getter
@Setter
public class SandboxAttributeDataType {

	/** Used if a {@link SandboxType} is the basis for the attribute type. */
	@ManyToOne(fetch=FetchType.LAZY)
	private SandboxType sandboxType;
	
	/** Used when a SmartParam is the source for the attribute type. */
	@Column(length=512)
	private String smartParamTypeName;
	
	
	/**
	 * Not derived from which field is filled. Callers must set it to match sandboxType or
	 * smartParamTypeName, since the two can disagree.
	 */
	@Enumerated(EnumType.STRING)
	private TypeDefinitionSource typeDefinedBy;
	
	
}
