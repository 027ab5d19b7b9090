/*
 * Stores at most one AI model record per parameter and reads it back. getAiModelSource looks the
 * record up by parameter id and builds a DTO from the converted parameter, file name, upload date
 * and model. updateAiModelSource first requires the parameter to exist, then overwrites the
 * existing record or starts a new one and saves it within one transaction.
 */
package io.oblevik.core.mp.service.aimodelsource;

import io.oblevik.core.domain.mp.AiModelSource;
import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.exception.parameter.ParameterNotFoundException;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.dao.AiModelSourceRepository;
import io.oblevik.core.mp.dao.ParameterRepository;
import io.oblevik.core.mp.service.converter.ParameterConverter;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and stores the AI model file attached to a parameter (one per parameter).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AiModelSourceService {

    private final AiModelSourceRepository aiModelSourceRepository;
    private final ParameterRepository parameterRepository;
    private final ParameterConverter parameterConverter;

    /**
     * The parameter is converted inside the transaction, so associations read through the entity
     * can still be loaded. If no record exists, the result is empty.
     */
    @Transactional(readOnly = true)
    public Optional<AiModelSourceDto> getAiModelSource(int parameterId) {
        return aiModelSourceRepository.findByParameterId(parameterId)
                .map(source -> new AiModelSourceDto(parameterConverter.toDto(source.getParameter()),
                        source.getFileName(), source.getUploadDate(), source.getModel()));
    }

    /**
     * Binds the source to the parameter with id dto.parameter().getId(), replacing the file held
     * for it so far.
     */
    @Transactional
    public void updateAiModelSource(AiModelSourceDto dto) {
        int parameterId = dto.parameter().getId();
        // Throws ParameterNotFoundException before any source record is read or written.
        Parameter parameter = parameterRepository.findById(parameterId)
                .orElseThrow(() -> new ParameterNotFoundException("no parameter with id:" + parameterId));
        // Reusing the record already bound to the parameter keeps one row per parameter; a new
        // entity is created only when none exists.
        AiModelSource source = aiModelSourceRepository.findByParameterId(parameterId).orElseGet(AiModelSource::new);
        // Every field is overwritten from the DTO, including null values.
        source.setParameter(parameter);
        source.setFileName(dto.fileName());
        source.setUploadDate(dto.uploadDate());
        source.setModel(dto.model());
        aiModelSourceRepository.save(source);
        log.debug("stored AI model source {} for parameter {}", dto.fileName(), parameterId);
    }
}
