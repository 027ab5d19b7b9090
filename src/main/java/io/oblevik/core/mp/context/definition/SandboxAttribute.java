package io.oblevik.core.mp.context.definition;

import io.oblevik.runtime.sandbox.SandboxAttrGmoPersistence;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.NumericBooleanConverter;

@Getter
@Setter
@Entity
@SequenceGenerator(name = "sandboxattribute_id_generator", sequenceName = "SEQ_SANDBOX_ATTRIBUTE")
public class SandboxAttribute extends BaseSandboxTypesDefinitionEntity {

	@Id
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="sandboxattribute_id_generator")
	private Integer id;
	
	/**
	 * Owning side of SandboxType.definedAttributes; SandboxType.addAttribute keeps both ends in
	 * step.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private SandboxType type;
	
	/**
	 * Type of this attribute, defined either by a {@link SandboxType} or by a SmartParam type
	 * (see {@link TypeDefinitionSource}).
	 */
	@Embedded
	private SandboxAttributeDataType dataType;
	
	/**
	 * Is this a multi-value (collection) attribute? <code>true</code> if yes, <code>false</code> otherwise.
	 */
	@Convert(converter = NumericBooleanConverter.class)
	private boolean multivalue;
	
	/**
	 * Determines how this attribute shall be persisted in GMO.
	 * 
	 * @see #gmoColumnName
	 */
	@Column(length = 10)
	@Enumerated(EnumType.STRING)
	private SandboxAttrGmoPersistence gmoPersistence;
	
	/**
	 * Custom GMO column holding this attribute (table name is {@link SandboxType#getGmoTableName()}).
	 * Blank values are stored as null.
	 * 
	 * @see #gmoPersistence
	 */
	@Column(length = 40)
	private String gmoColumnName;
	
	/**
	 * Cascade ALL: persisting, merging or removing this attribute does the same to its
	 * configuration.
	 */
	@OneToOne(cascade = {CascadeType.ALL})
	@PrimaryKeyJoinColumn()
	private SuggestedValueConfiguration suggestedValueConfiguration;
	
	@SuppressWarnings("unused")
	protected SandboxAttribute(){}	
	
	public SandboxAttribute(String name, SandboxAttributeDataType dataType, String description){
		super(name, description);
		this.dataType = dataType;
	}
	
	/**
	 * The name is reused as the description.
	 */
	public SandboxAttribute(String name, SandboxAttributeDataType dataType){
		this(name, dataType, name);
	}	
	
	/**
	 * The description defaults to the name; collection sets multivalue.
	 */
	public SandboxAttribute(String name, SandboxAttributeDataType dataType, boolean collection){
		this(name, dataType, name);
		this.multivalue = collection;
	}
	
	public void setGmoColumnName(String gmoColumnName){
		this.gmoColumnName = StringUtils.isBlank(gmoColumnName) ? null : gmoColumnName;
	}
	
	public void setSuggestedValueConfiguration(SuggestedValueConfiguration suggestedValueConfiguration) {
		this.suggestedValueConfiguration = suggestedValueConfiguration;
		// Shares this attribute's id because the configuration is joined by primary key. Call it
		// after the attribute has an id, or the configuration gets a null id. Passing null throws
		// NullPointerException.
		this.suggestedValueConfiguration.setId(getId()); // same ID
	}

	@Override
	public String toString(){
		// dataType must be non-null here, or this throws NullPointerException.
		return super.toString() + "(" + dataType.getTypeDefinedBy() + ")";
	}
	
	
}
