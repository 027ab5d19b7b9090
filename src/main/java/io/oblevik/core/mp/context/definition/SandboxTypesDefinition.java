/*
 * A named, top-level persisted entity that owns a set of SandboxTypes. Unlike SandboxType, its set
 * starts null until the first addType call or until setDefinedTypes supplies it. addType and
 * removeType keep each type's definition back-reference in step with the set. Lookups by id or
 * name return null when the set is null.
 */
package io.oblevik.core.mp.context.definition;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Entity
public class SandboxTypesDefinition extends BaseSandboxTypesDefinitionEntity {

	@Id
	@SequenceGenerator(name = "sandboxtypesdefinition_id_generator", sequenceName = "SEQ_SANDBOX_TYPES_DEFINITION")
	@GeneratedValue(strategy=GenerationType.SEQUENCE, generator="sandboxtypesdefinition_id_generator")
	@Setter
	private Integer id;
	
	@Setter
	@OneToMany(mappedBy = "definition", fetch=FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval=true)
	private Set<SandboxType> definedTypes;
	
	
	@SuppressWarnings("unused")
	protected SandboxTypesDefinition(){}
	
	public SandboxTypesDefinition(String name, String description){
		super(name, description);
	}

	
	public void addType(SandboxType type){		
		// Built on first add, because the field is not initialised and the protected constructor
		// leaves it null.
		if(definedTypes == null){
			definedTypes = new HashSet<SandboxType>();
		}		
		definedTypes.add(type);
		type.setDefinition(this);
	}	

	public void removeType(SandboxType type){
		if(definedTypes != null){
			// The back-reference is cleared only when the type was really in the set, so a foreign
			// type keeps its own definition.
			if(definedTypes.remove(type)){
				type.setDefinition(null);
			}			
		}
	}

	/**
	 * Delegates to the base class linear scan, so a null or empty set gives null.
	 */
	public SandboxType getDefinedTypeById(Integer typeId){
		return getById(typeId, definedTypes);
	}
	
	
	public SandboxType getDefinedTypeByName(String typeName){
		return super.getByName(typeName, definedTypes);
	}	
	
	
	public boolean existsTypeWithName(String typeName){
		return super.contains(typeName, definedTypes);
	}
	

}
