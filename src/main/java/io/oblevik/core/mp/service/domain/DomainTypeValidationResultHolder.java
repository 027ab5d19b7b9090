package io.oblevik.core.mp.service.domain;

import lombok.Data;

/**
 * Object holding information about result of validation.  
 */
@Data
public final class DomainTypeValidationResultHolder {
	
	private final boolean valid;
	private final ValidationStatus validationStatus;
	
	//a status of a validation
	public static enum ValidationStatus {		
		CONFIGURATION_ERROR,
		TYPE_ERROR,
		REGION_ERROR,
		SUCCESS
	}

}
