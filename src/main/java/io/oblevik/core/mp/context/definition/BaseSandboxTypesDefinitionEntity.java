/*
 * Shared mapped superclass for the persisted definition entities. It adds creation and
 * modification dates, a name and a description, and gives subclasses lookups over their own child
 * collections: by name, by id, or a name-exists check built on the name lookup.
 */
package io.oblevik.core.mp.context.definition;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.util.Collection;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@MappedSuperclass
public abstract class BaseSandboxTypesDefinitionEntity {
	
	@Column(nullable = false)
	private Date createdDate;
	
	@Column(nullable = false)
	private Date modifiedDate;
	
	@Column(nullable = false, length = 512)
	private String name;
	
	@Column(length = 1024)
	private String description;
	
	/**
	 * Both dates come from separate new Date() calls, so they can differ by a millisecond or so.
	 */
	BaseSandboxTypesDefinitionEntity(String name, String description){
		this();
		
		setCreatedDate(new Date());
		setModifiedDate(new Date());
		setName(name);
		setDescription(description);
	
	}
	
	
	abstract public Integer getId();
	
	
	protected <E extends BaseSandboxTypesDefinitionEntity> E getByName(String name, Collection<E> elements){
		// A null or empty collection, or no match, yields null. The null-safe StringUtils.equals
		// returns the first element whose name matches, and a null name matches only an element
		// whose name is null.
		if(CollectionUtils.isEmpty(elements)){
			return null;
		}
		
		for(E e : elements){
			if(StringUtils.equals(e.getName(), name)){
				return e;
			}		
		}
		return null;
	}
	
	
	<E extends BaseSandboxTypesDefinitionEntity> E getById(Integer id, Collection<E> elements){
		if(CollectionUtils.isEmpty(elements)){
			return null;
		}
		
		for(E e : elements){
			if(e.getId().equals(id)){
				return e;
			}		
		}
		return null;
	}
	
	
	protected boolean contains(String name, Collection<? extends BaseSandboxTypesDefinitionEntity> elements){
		return getByName(name, elements) != null;
	}
	
	
	@Override
	public String toString(){
		// Gives, for example, "SandboxType#5: Order"; the id part reads "null" before the entity
		// is saved.
		return getClass().getSimpleName() + "#" + getId() +  ": " + name;
	}

}
