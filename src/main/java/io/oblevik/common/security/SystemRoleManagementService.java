/*
 * Looks up a stored role by its code in a read-only transaction and maps the entity to the
 * SystemRole transfer object through SystemUserMapper.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.dao.SystemRoleDao;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.mapper.SystemUserMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SystemRoleManagementService {

    private final SystemRoleDao roleDao;
    private final SystemUserMapper mapper;

    /**
     * Null for an unknown code.
     */
    @Transactional(readOnly = true)
    public SystemRole getRoleByCode(String code) {
        // The entity is mapped while the read-only transaction is still open, and only the DTO
        // leaves this method.
        return roleDao.findByCode(code).map(mapper::toDto).orElse(null);
    }
}
