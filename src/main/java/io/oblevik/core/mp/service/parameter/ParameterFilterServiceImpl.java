/*
 * Persists saved parameter filters through a DAO. save builds a new entity from a DTO and returns
 * its id. getAllFilters converts whatever the DAO returns for the current login name, and delete
 * removes a filter by id. updateParametrizationPinName renames each filter stored under an old
 * name and rewrites the matching parameterName value inside that filter's text. Each public method
 * runs inside a Spring transaction, which is read-only for listing.
 */
package io.oblevik.core.mp.service.parameter;

import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.dao.mp.ParameterFilterDao;
import io.oblevik.core.domain.mp.ParameterFilter;
import io.oblevik.core.mp.api.dto.ParameterFilterDto;
import io.oblevik.core.mp.service.converter.ParameterFilterConverter;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ParameterFilterServiceImpl implements ParameterFilterService {

    private final ParameterFilterDao dao;

    private final UserManagementService userService;

    private final ParameterFilterConverter converter;

    @Autowired
    public ParameterFilterServiceImpl(ParameterFilterDao parameterFilterDao,
                                      UserManagementService userService,
                                      ParameterFilterConverter converter) {
        this.dao = parameterFilterDao;
        this.userService = userService;
        this.converter = converter;
    }

    @Override
    @Transactional
    public Integer save(ParameterFilterDto dto) {
        // The name and description given here are set again in toEntity, so toEntity alone decides
        // the stored values.
        ParameterFilter filter = new ParameterFilter(dto.getName(), dto.getDescription());

        return toEntity(dto, filter);
    }

    /**
     * Converts DTO to entity and saves it
     * @return parameter filter ID
     */
    private Integer toEntity(ParameterFilterDto dto, ParameterFilter parameterFilter) {
        parameterFilter.setName(dto.getName());
        parameterFilter.setDescription(dto.getDescription());
        parameterFilter.setFilter(dto.getFilter());
        // The owner is a new user object that carries only an id; if no user matches the DTO's
        // owner login, the id is left unset.
        var user = new SystemUserJPA();
        userService.getUserByLoginCommonData(dto.getOwner()).ifPresent(owner -> user.setId(owner.getId()));
        parameterFilter.setOwner(user);
        parameterFilter.setGlobal(dto.isGlobal());

        dao.save(parameterFilter);
        // The id is read back from the entity object that was handed to save, not from save's
        // return value.
        return parameterFilter.getId();
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<ParameterFilterDto> getAllFilters() {
        return converter.toDto(dao.findGlobalOrMy(LoginHelper.getCurrentUserName()));
    }

    @Override
    @Transactional
    public void delete(ParameterFilterDto dto) {
        // Only the DTO's id is used; its other fields are ignored.
        dao.deleteById(dto.getId());
    }

    @Override
    @Transactional
    public void updateParametrizationPinName(String name, String newName) {
        // Filters are looked up by name through the DAO; if none are found, nothing is written.
        List<ParameterFilter> parameterFilter = findByName(name);

        if (!parameterFilter.isEmpty()) {
            update(parameterFilter, newName);
        }
    }

    private List<ParameterFilter> findByName(String name) {
        return dao.findByName(name);
    }

    private void update(List<ParameterFilter> parameterFilter, String newName) {

        for (ParameterFilter singleFilter : parameterFilter) {
            String filterValue = singleFilter.getFilter();
            // This must run before setName, because it searches for the old name. Only a
            // "parameterName" value equal to the old name is replaced, so level values and other
            // names that merely contain it stay. A null filter text throws NullPointerException.
            String parameterNameReplaced = filterValue.replaceAll("(\"parameterName\"\\s*:\\s*\")" + Pattern.quote(singleFilter.getName()) + "\"",
                    "$1" + Matcher.quoteReplacement(newName) + "\"");
            singleFilter.setFilter(parameterNameReplaced);
            singleFilter.setName(newName);
            dao.saveAll(parameterFilter);
        }
    }
}
