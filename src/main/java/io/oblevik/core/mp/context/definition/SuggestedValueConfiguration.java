/*
 * Persisted settings for a suggested-value provider, kept in the second-level cache with
 * read-write concurrency. Its id is not generated; SandboxAttribute copies its own id in, so both
 * share one primary key.
 */
package io.oblevik.core.mp.context.definition;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Getter
@Setter
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SuggestedValueConfiguration {

	@Id
	private Integer id;
	
	@Column(nullable = false, length = 512)
	private String valueProviderName;
	
	/**
	 * Optional provider settings. The contents depend on the particular provider implementation.
	 */
	@Lob 
	@Column(length = 1048576)
	private String valueProviderSettings;
	
}
