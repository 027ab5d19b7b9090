/*
 * A Spring component that keeps the default domain structure validation, built on the same
 * DomainExpImpService, and swaps in only the configuration validator.
 */
package io.oblevik.core.snapshot.job.imp.domain.validator;

import io.oblevik.core.imports.domain.validator.ConfigurationValidator;
import io.oblevik.core.imports.domain.validator.DefaultDomainStructureValidator;
import io.oblevik.core.imports.domain.validator.SnapshotConfigurationValidator;
import io.oblevik.core.mp.service.domain.DomainExpImpService;

import org.springframework.stereotype.Component;

@Component
public class SnapshotDomainImportValidator extends DefaultDomainStructureValidator {

	public SnapshotDomainImportValidator(DomainExpImpService domainExpImpService) {
		super(domainExpImpService);
	}
	
	/**
	 * Each call builds a new SnapshotConfigurationValidator, so no instance is shared between
	 * calls.
	 */
	@Override
	public ConfigurationValidator getConfigurationValidator(){
		return new SnapshotConfigurationValidator();
	}


}
