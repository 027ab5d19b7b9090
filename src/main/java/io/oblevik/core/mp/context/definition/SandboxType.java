/*
 * A persisted type that owns a set of attributes and belongs to a SandboxTypesDefinition. The
 * attribute set and the link to the definition both load lazily. Changes to the set cascade to the
 * attributes. addAttribute also sets each attribute's back-reference, and that reference is what
 * the mapping stores. Name lookups go through the base class helpers, and a blank GMO table name
 * is normalised to null.
 */
package io.oblevik.core.mp.context.definition;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.NumericBooleanConverter;

@Getter
@Entity
public class SandboxType extends BaseSandboxTypesDefinitionEntity {
	
	@Id
	@SequenceGenerator(name = "sandboxtype_id_generator", sequenceName = "SEQ_SANDBOX_TYPE")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="sandboxtype_id_generator")
	private Integer id;	
	
	@Setter
	@ManyToOne(fetch=FetchType.LAZY)
	private SandboxTypesDefinition definition;
	
	/**
	 * The attribute's type field maps this link. An attribute removed from this set is deleted as
	 * an orphan when the session flushes.
	 */
	@OneToMany(mappedBy = "type", fetch=FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval=true)
	private Set<SandboxAttribute> definedAttributes = new HashSet<SandboxAttribute>();
	
	/** Is a Context Model sand-type? <code>true</code> if yes, <code>false</code> otherwise. */
	@Setter
	@Basic
	@Column(nullable = false)
	@Convert(converter = NumericBooleanConverter.class) 
	private boolean contextModel;
	
	/**
	 * Name of the GMO table this type maps to. Blank values are stored as null.
	 */
	
	@Column(length=50)
	private String gmoTableName;
	
	@SuppressWarnings("unused")
	protected SandboxType(){}
	
	
	public SandboxType(String name, String description){
		super(name, description);
	}
	

	/**
	 * The back-reference must be set because SandboxAttribute.type holds the foreign key; without
	 * it the attribute would persist with no type.
	 */
	public void addAttribute(SandboxAttribute attribute){
		definedAttributes.add(attribute);
		attribute.setType(this);
	}
	
	
	/**
	 * Only the set changes and the attribute's type is left as it was; orphan removal still
	 * deletes the attribute on flush.
	 */
	public void removeAttribute(SandboxAttribute attribute){
		definedAttributes.remove(attribute);
	}
	
	
	/**
	 * Matches on id value: with attributes 3 and 7 in the set, removeAttribute(7) drops only
	 * attribute 7.
	 */
	public void removeAttribute(int attrId){
		definedAttributes.removeIf(attr -> attr.getId().intValue() == attrId);
	}
	
	
	public SandboxAttribute getAttributeByName(String attributeName){
		return super.getByName(attributeName, definedAttributes);
	}
	
	
	public boolean existsAttributeWithName(String attributeName){
		return super.contains(attributeName, definedAttributes);
	}
	
	
	/**
	 * Blank input such as "" or "   " is stored as null, so the column never holds whitespace.
	 */
	public void setGmoTableName(String gmoTableName){
		this.gmoTableName = StringUtils.isBlank(gmoTableName) ? null : gmoTableName;
	}
	
}
