package io.oblevik.common.security.mapper;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Maps stored users and roles to their DTOs and to users cache entries.
 */
@Component
public class SystemUserMapper {

    /**
     * Full user, with the encoded password and the roles.
     */
    public SystemUser toDto(SystemUserJPA entity) {
        SystemUser user = toCommonData(entity);
        user.setPassword(entity.getPassword());
        user.setRoles(entity.getRoles().stream().map(this::toDto).collect(Collectors.toCollection(HashSet::new)));
        return user;
    }

    /**
     * Id, login, names, email and status only.
     */
    public SystemUser toCommonData(SystemUserJPA entity) {
        SystemUser user = new SystemUser();
        user.setId(entity.getId());
        user.setLogin(entity.getLogin());
        user.setFirstName(entity.getFirstName());
        user.setLastName(entity.getLastName());
        user.setEmail(entity.getEmail());
        user.setStatus(entity.getStatus());
        return user;
    }

    public SystemRole toDto(SystemRoleJPA entity) {
        return new SystemRole(entity.getCode(), entity.getDescription());
    }

    /**
     * The rights of all roles of the user.
     */
    public UserCacheEntry toCacheEntry(SystemUserJPA entity) {
        Set<String> codes = entity.getRoles().stream()
                .flatMap(role -> role.getRights().stream())
                .map(SystemRightJPA::getCode)
                .collect(Collectors.toSet());
        return new UserCacheEntry(codes);
    }
}
