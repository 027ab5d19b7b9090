package io.oblevik.common.security;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.SystemRoleDao;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.SystemRoleJPA;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.mapper.SystemUserMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes users. Passwords are stored encoded in the delegating format ({bcrypt}...), which
 * Spring Security's default password encoder checks at login.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserManagementService {

    private static final PasswordEncoder PASSWORD_ENCODER = PasswordEncoderFactories.createDelegatingPasswordEncoder();

    private final UserManagementDao userDao;
    private final SystemRoleDao roleDao;
    private final SystemUserMapper mapper;
    private final UsersCacheManager usersCache;

    /**
     * Every stored user with its roles, ordered by login.
     */
    @Transactional(readOnly = true)
    public List<SystemUser> getUsers() {
        return userDao.findAllWithRights().stream().map(mapper::toDto).collect(Collectors.toList());
    }

    /**
     * Stores a new user.
     *
     * @param encodePassword true when the user carries a raw password to encode, false when it already
     *                       carries the stored (encoded) value
     * @throws OblevikException when the login is blank or taken, or a role is unknown
     */
    @Transactional
    public void add(SystemUser user, boolean encodePassword) {
        if (StringUtils.isBlank(user.getLogin())) {
            throw new OblevikException("User login must not be empty");
        }
        if (userDao.findByLogin(user.getLogin()).isPresent()) {
            throw new OblevikException("User " + user.getLogin() + " already exists");
        }
        SystemUserJPA entity = new SystemUserJPA();
        entity.setLogin(user.getLogin());
        entity.setPassword(encodePassword && user.getPassword() != null ? passwordEncode(user.getPassword()) : user.getPassword());
        copyData(user, entity);
        userDao.save(entity);
        user.setId(entity.getId());
        log.info("user {} added", entity.getLogin());
        usersCache.reloadUsersAfterCommit(List.of(entity.getLogin()));
    }

    /**
     * Updates the stored user with the same login from imported data; the password is taken as the
     * stored value.
     *
     * @throws OblevikException when no user has the login, or a role is unknown
     */
    @Transactional
    public void importUser(SystemUser user) {
        SystemUserJPA entity = userDao.findByLogin(user.getLogin())
                .orElseThrow(() -> new OblevikException("User " + user.getLogin() + " does not exist"));
        entity.setPassword(user.getPassword());
        copyData(user, entity);
        userDao.save(entity);
        log.info("user {} updated", entity.getLogin());
        usersCache.reloadUsersAfterCommit(List.of(entity.getLogin()));
    }

    private void copyData(SystemUser user, SystemUserJPA entity) {
        entity.setFirstName(user.getFirstName());
        entity.setLastName(user.getLastName());
        entity.setEmail(StringUtils.trimToNull(user.getEmail()));
        entity.setStatus(user.getStatus() == null ? UserStatus.ACTIVE : user.getStatus());
        entity.setRoles(resolveRoles(user.getRoles()));
        entity.touch();
    }

    private Set<SystemRoleJPA> resolveRoles(Set<SystemRole> roles) {
        Set<String> codes = roles.stream().map(SystemRole::getCode).collect(Collectors.toSet());
        Set<SystemRoleJPA> found = codes.isEmpty() ? new HashSet<>() : new HashSet<>(roleDao.findByCodeIn(codes));
        if (found.size() != codes.size()) {
            Set<String> missing = new HashSet<>(codes);
            found.forEach(role -> missing.remove(role.getCode()));
            throw new OblevikException("Unknown role(s): " + missing);
        }
        return found;
    }

    public String passwordEncode(String rawPassword) {
        return PASSWORD_ENCODER.encode(rawPassword);
    }

    /**
     * Id, login, names, email and status of the user with this login.
     */
    @Transactional(readOnly = true)
    public Optional<SystemUser> getUserByLoginCommonData(String login) {
        if (login == null) {
            return Optional.empty();
        }
        return userDao.findByLogin(login).map(mapper::toCommonData);
    }
}
