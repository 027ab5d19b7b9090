/*
 * Facade over FunctionManager that limits its operations to functions of the flow type. Every
 * method passes straight through except createOrUpdateFlow, which validates the type code and body
 * before delegating. countInVersion also adds a flow-only type filter. The class holds no state
 * besides the injected manager.
 */
package io.oblevik.core.mp.service.flow;

import com.google.common.base.Preconditions;

import io.oblevik.core.mp.api.dto.flow.FlowFunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ImportResult;
import io.oblevik.runtime.function.FunctionType;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class FlowManager {

	private final FunctionManager functionManager;

	public FunctionDto getFlow(int fid) {
		return functionManager.getFunction(fid);
	}

	public int createOrUpdateFlow(FunctionDto flow, String profile) {
		// Each failed check throws IllegalArgumentException with the given message before anything
		// is saved. A null impl fails the instanceof test and is rejected too.
		Preconditions.checkArgument(FunctionType.FLOW.code().equals(flow.getType()), "Incorrect function type");
		Preconditions.checkArgument(flow.getImpl() instanceof FlowFunctionDto, "Incorrect function body");

		return functionManager.createOrUpdateFunction(flow, profile);
	}

	public void markFlowToDelete(int id) {
		functionManager.markFunctionToDelete(id);
	}

	public int changeName(int fid, String newValue, String currentProfileCode) {
		return functionManager.changeName(fid, newValue, currentProfileCode);
	}

	public ImportResult importFlow(FunctionDto flow, String profileCode) {
		return functionManager.importFunction(flow, profileCode);
	}
	
    public long countInVersion(String profileCode, String regionCode, String regionVersionNumber) {
        // A single-element type set restricts the count to flows within the given profile, region
        // and region version.
        return functionManager.countInVersion(profileCode, regionCode, regionVersionNumber, Set.of(FunctionType.FLOW.code()));
    }	
}
