/*
 * Spring Data repository for InputLevel rows by integer id; findAllByType returns lightweight
 * LevelView projections rather than full entities.
 */
package io.oblevik.core.mp.dao.parameter.level;

import io.oblevik.core.domain.mp.InputLevel;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface InputLevelRepository extends CrudRepository<InputLevel, Integer> {

    List<LevelView> findAllByType(String type);
}
