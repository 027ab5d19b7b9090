/*
 * Spring Data repository for OutputLevel rows by integer id; findAllByType returns lightweight
 * LevelView projections rather than full entities.
 */
package io.oblevik.core.mp.dao.parameter.level;

import io.oblevik.core.domain.mp.OutputLevel;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface OutputLevelRepository extends CrudRepository<OutputLevel, Integer> {

    List<LevelView> findAllByType(String type);
}
