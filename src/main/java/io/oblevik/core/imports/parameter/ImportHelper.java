/*
 * Thin Spring component that hands entry imports to the CRUD service and parameter-definition
 * lookups to the parameter manager, so an entries executor can reach both through this single
 * dependency.
 */
package io.oblevik.core.imports.parameter;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImportHelper {

	private MpCrudService2 crudService;
	private ParameterManager parameterManager;

	@Autowired
	public ImportHelper(MpCrudService2 crudService, ParameterManager parameterManager) {

		this.crudService = crudService;
		this.parameterManager = parameterManager;
	}

	public void importEntries(ParameterDto parameter, List<ParameterEntry> entries) {

		// Both arguments pass through unchanged; nothing is checked or caught here.
		crudService.importEntries(parameter, entries);
	}

	public ParameterDto getParameterDefinition(int pid) {

		// The definition is looked up by numeric id, not by code.
		return parameterManager.getFreshParameter(pid);
	}

}
