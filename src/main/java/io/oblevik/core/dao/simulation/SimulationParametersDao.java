/*
 * Repository for named simulation parameter sets. It offers a count by name, a lookup by name, and
 * a listing that projects every set into a descriptor of id, name and last modification.
 */
package io.oblevik.core.dao.simulation;

import io.oblevik.core.domain.mp.simulation.SimulationParameters;
import io.oblevik.core.mp.simulation.SimulationDescriptorDto;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface SimulationParametersDao extends CrudRepository<SimulationParameters, Integer> {
    /**
     * Counts the rows with exactly this name, giving 0 when there are none.
     */
    @Query("SELECT count(d.id) FROM SimulationParameters d where d.name=:name")
    long countByName(@Param("name") String simulationParametersName);

    /**
     * Derived query: null when no set has this name, and an exception from Spring Data if several
     * do.
     */
    SimulationParameters findByName(final String simulationParametersName);

    /**
     * Builds one SimulationDescriptorDto per row inside the query, without loading whole entities.
     * With no WHERE or ORDER BY, it returns every set in whatever order the database gives.
     */
    @Query("SELECT  new io.oblevik.core.mp.simulation.SimulationDescriptorDto(b.id, b.name, b.modifiedBy, b.modifiedDate) FROM SimulationParameters b")
    List<SimulationDescriptorDto> findAvailable();
}
