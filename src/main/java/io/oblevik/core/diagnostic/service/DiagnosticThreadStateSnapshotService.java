/*
 * Finds the most recent thread-state snapshot matching a filter and returns it with its thread
 * list parsed from stored JSON. findLatest limits the query to one row ordered by createDate
 * descending, and toDto then builds the DTO using deserializeThreads, which reads the threadsJson
 * column with a shared Jackson mapper. Unlike the call-stack converter, a parse failure here does
 * not fail the request: it is logged and the snapshot comes back with an empty thread list.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.dao.DiagnosticThreadStateSnapshotRepository;
import io.oblevik.core.diagnostic.dao.FindDiagnosticThreadStateSnapshotByFilter;
import io.oblevik.core.diagnostic.dao.FindDiagnosticThreadStateSnapshotBySpecification;
import io.oblevik.core.diagnostic.domain.DiagnosticThreadStateSnapshotEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticThreadStateSnapshotDto;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
@Service
@RequiredArgsConstructor
public class DiagnosticThreadStateSnapshotService {

    /**
     * Captures the generic element type so Jackson builds ThreadEntryDto objects rather than plain
     * maps; it is created once and reused.
     */
    private static final TypeReference<List<DiagnosticThreadStateSnapshotDto.ThreadEntryDto>> THREAD_LIST_TYPE =
        new TypeReference<>() {};

    /**
     * Static, so it is built once for the class, with every module found on the classpath, and
     * reused by each deserializeThreads call.
     */
    private static final ObjectMapper objectMapper = JsonMapper.builder()
        .findAndAddModules()
        .build();

    private final DiagnosticThreadStateSnapshotRepository repository;

    public Optional<DiagnosticThreadStateSnapshotDto> findLatest(FindDiagnosticThreadStateSnapshotByFilter filter) {
        Specification<DiagnosticThreadStateSnapshotEntity> spec =
            FindDiagnosticThreadStateSnapshotBySpecification.filterBy(filter);
        // Page 0 of size 1 sorted by createDate descending asks the database for only the newest
        // match; with no match the Optional is empty, and among equal createDate values this query
        // does not fix which row wins.
        return repository.findAll(spec,
                PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "createDate")))
            .stream()
            .findFirst()
            .map(this::toDto);
    }

    private DiagnosticThreadStateSnapshotDto toDto(DiagnosticThreadStateSnapshotEntity entity) {
        List<DiagnosticThreadStateSnapshotDto.ThreadEntryDto> threads = deserializeThreads(entity);
        return new DiagnosticThreadStateSnapshotDto(entity.getInstanceId(), entity.getCreateDate(), threads);
    }

    private List<DiagnosticThreadStateSnapshotDto.ThreadEntryDto> deserializeThreads(
        DiagnosticThreadStateSnapshotEntity entity) {
        try {
            return objectMapper.readValue(entity.getThreadsJson(), THREAD_LIST_TYPE);
        } catch (Exception e) {
            log.error("Failed to deserialize threads_json for entity id={}: {}", entity.getId(), e.getMessage(), e);
            // An empty list here looks the same as a snapshot that really had no threads; only the
            // error log tells them apart.
            return List.of();
        }
    }

}
