/*
 * Checks that an imported schedule starts strictly after the latest validFrom already stored for
 * its region, as reported by RegionService.findMaxValidFrom. A later start yields an empty
 * ValidationResult. An equal or earlier start yields a result holding one ERROR message with both
 * dates formatted.
 */
package io.oblevik.core.imports.profile.region;

import io.oblevik.core.imports.ValidationResult;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.service.function.ValidationMessageType;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class VersionScheduleValidator {

	private final RegionService regionService;

	public VersionScheduleValidator(RegionService regionService) {
		this.regionService = regionService;
	}
	
	public ValidationResult validate(RegionIdentifier regionIdentifier, RegionVersionScheduleDto schedule) {
		Date validDate = regionService.findMaxValidFrom(regionIdentifier);
		Date objectDate = schedule.getValidFrom();
		// A null stored date means nothing constrains the new schedule, so it passes. Equal
		// timestamps fail: a stored 1000 ms against a new 1000 ms is an error, while 1001 ms
		// passes. When a stored date exists, a null schedule validFrom throws
		// NullPointerException.
		if(!Objects.isNull(validDate) && objectDate.getTime() <= validDate.getTime()) {
			return createIncorrectDateValidationResult(validDate, objectDate);
		}
		return new ValidationResult();
	}

	private ValidationResult createIncorrectDateValidationResult(Date validDate, Date objectDate) {
		ValidationResult validationResult = new ValidationResult();
		validationResult.addValidationMessage(ValidationMessageType.ERROR, getIncorrectDateErrorMessage(validDate, objectDate));
		return validationResult;
	}

	private String getIncorrectDateErrorMessage(Date validDate, Date objectDate) {
		// A fresh formatter per call, since SimpleDateFormat keeps mutable state; the new date is
		// the first message argument and the stored maximum the second.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return (Messages.message("superpack.scheduleVersion.incorrectDate", formatter.format(objectDate), formatter.format(validDate)));
	}
}
