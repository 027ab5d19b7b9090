/*
 * Reads every function and every parameter through LoaderJdbcDao, each inside its own read-only
 * Spring transaction; the two load methods are independent of each other.
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.dao.LoaderJdbcDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MppStartupLoader {

    private final LoaderJdbcDao loader;

    @Autowired
    public MppStartupLoader(LoaderJdbcDao loader) {
        this.loader = loader;
    }

    /**
     * readOnly lets the transaction manager apply read-only settings to the query, and the
     * loader's list is returned unchanged.
     */
    @Transactional(readOnly = true)
    public List<FunctionDto> loadAllFunctions() {
        return loader.getAllFunctions();
    }

    @Transactional(readOnly = true)
    public List<ParameterDto> loadAllParameters() {
        return loader.getAllParameters();
    }

}
