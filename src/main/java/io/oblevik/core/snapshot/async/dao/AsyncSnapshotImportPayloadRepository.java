/*
 * Repository for the uploaded snapshot bytes of async import jobs, keyed by job id.
 */
package io.oblevik.core.snapshot.async.dao;

import io.oblevik.core.snapshot.async.domain.AsyncSnapshotImportPayloadEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AsyncSnapshotImportPayloadRepository extends JpaRepository<AsyncSnapshotImportPayloadEntity, Integer> {

    /**
     * Runs as one DELETE statement without loading the entity, so the payload is never fetched
     * first; an id with no row simply deletes nothing.
     */
    @Modifying
    @Query("DELETE FROM AsyncSnapshotImportPayloadEntity p WHERE p.jobId = :jobId")
    void deleteByJobId(@Param("jobId") int jobId);
}
