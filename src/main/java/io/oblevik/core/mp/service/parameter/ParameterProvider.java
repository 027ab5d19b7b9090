/*
 * Loads one parameter by numeric id straight from the repository in a read-only transaction and
 * converts it to a DTO.
 */
package io.oblevik.core.mp.service.parameter;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.ParameterRepository;
import io.oblevik.core.mp.service.converter.ParameterConverter;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ParameterProvider {

    private final ParameterRepository parameterRepository;
    
    private final ParameterConverter paramConverter;

    @Autowired
    public ParameterProvider(ParameterRepository parameterRepository, ParameterConverter paramConverter) {
        this.parameterRepository = parameterRepository;
        this.paramConverter = paramConverter;
    }
    
    @Transactional(readOnly = true)
    public Optional<ParameterDto> getFreshInstance(int pid) {
        // An id with no stored row gives an empty Optional; the converter runs only when a row is
        // found.
        return parameterRepository.findById(pid).map(paramConverter::toDto);
    }
}
