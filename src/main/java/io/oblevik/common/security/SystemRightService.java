package io.oblevik.common.security;

import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.SystemRightDao;
import io.oblevik.common.security.dao.SystemRoleDao;
import io.oblevik.common.security.domain.SystemRightJPA;
import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.security.domain.SystemRoleJPA;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the stored rights in step with profiles (PROD_R_/PROD_W_ + code) and access-control tags
 * (PAR_R_CAT_/PAR_W_CAT_ + upper-cased name). Roles holding a renamed or deleted right are touched,
 * so every node's users cache reloads.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SystemRightService {

    static final String ADMIN_ROLE = "ADMIN";
    static final String USER_ROLE = "USER";
    private static final List<SystemRights> BASE_RIGHTS = List.of(SystemRights.PAR_R, SystemRights.PAR_W,
            SystemRights.PAR_R_ALL, SystemRights.PAR_W_ALL, SystemRights.PROD_R_ALL, SystemRights.PROD_W_ALL);

    private final SystemRightDao rightDao;
    private final SystemRoleDao roleDao;
    private final UsersCacheManager usersCache;

    @Transactional
    public void addProfileRights(String profileCode) {
        ensureRight(SystemRights.PROD_R_.name() + profileCode);
        ensureRight(SystemRights.PROD_W_.name() + profileCode);
    }

    @Transactional
    public void changeProfileRights(String oldCode, String newCode) {
        renameRight(SystemRights.PROD_R_.name() + oldCode, SystemRights.PROD_R_.name() + newCode);
        renameRight(SystemRights.PROD_W_.name() + oldCode, SystemRights.PROD_W_.name() + newCode);
    }

    /**
     * Also for an unknown code, where it does nothing.
     */
    @Transactional
    public void deleteProfileAccessRights(String profileCode) {
        deleteRight(SystemRights.PROD_R_.name() + profileCode);
        deleteRight(SystemRights.PROD_W_.name() + profileCode);
    }

    /**
     * True when both the read and the write right of the profile exist.
     */
    @Transactional(readOnly = true)
    public boolean isRightsForProfile(String profileCode) {
        return rightDao.existsByCode(SystemRights.PROD_R_.name() + profileCode)
                && rightDao.existsByCode(SystemRights.PROD_W_.name() + profileCode);
    }

    @Transactional
    public void addTagAccessRights(String tagNameUpper) {
        ensureRight(SystemRights.PAR_R_CAT_.name() + tagNameUpper);
        ensureRight(SystemRights.PAR_W_CAT_.name() + tagNameUpper);
    }

    @Transactional
    public void changeTagAccessRights(String previousNameUpper, String newNameUpper) {
        renameRight(SystemRights.PAR_R_CAT_.name() + previousNameUpper, SystemRights.PAR_R_CAT_.name() + newNameUpper);
        renameRight(SystemRights.PAR_W_CAT_.name() + previousNameUpper, SystemRights.PAR_W_CAT_.name() + newNameUpper);
    }

    @Transactional
    public void deleteTagAccessRights(String tagNameUpper) {
        deleteRight(SystemRights.PAR_R_CAT_.name() + tagNameUpper);
        deleteRight(SystemRights.PAR_W_CAT_.name() + tagNameUpper);
    }

    /**
     * Creates the fixed rights (PAR_R, PAR_W, PAR_R_ALL, PAR_W_ALL, PROD_R_ALL, PROD_W_ALL) and, when
     * missing, the roles ADMIN (all of them) and USER (PAR_R, PAR_W). Existing roles are left as they
     * are.
     */
    @Transactional
    public void ensureBaseRightsAndRoles() {
        Map<SystemRights, SystemRightJPA> base = new EnumMap<>(SystemRights.class);
        for (SystemRights right : BASE_RIGHTS) {
            base.put(right, ensureRight(right.name()));
        }
        if (roleDao.findByCode(ADMIN_ROLE).isEmpty()) {
            SystemRoleJPA admin = new SystemRoleJPA(ADMIN_ROLE, "All rights in every profile and tag");
            admin.getRights().addAll(base.values());
            roleDao.save(admin);
            log.info("role {} created", ADMIN_ROLE);
        }
        if (roleDao.findByCode(USER_ROLE).isEmpty()) {
            SystemRoleJPA user = new SystemRoleJPA(USER_ROLE, "Read and write elements without access-control tags");
            user.getRights().add(base.get(SystemRights.PAR_R));
            user.getRights().add(base.get(SystemRights.PAR_W));
            roleDao.save(user);
            log.info("role {} created", USER_ROLE);
        }
    }

    SystemRightJPA ensureRight(String code) {
        return rightDao.findByCode(code).orElseGet(() -> {
            log.info("adding right {}", code);
            return rightDao.save(new SystemRightJPA(code));
        });
    }

    /**
     * Renames the right, keeping the roles that hold it. A missing old right just creates the new
     * one; when the new code already exists, the roles of the old right get it and the old one goes.
     */
    private void renameRight(String oldCode, String newCode) {
        if (oldCode.equals(newCode)) {
            return;
        }
        Optional<SystemRightJPA> old = rightDao.findByCode(oldCode);
        if (old.isEmpty()) {
            ensureRight(newCode);
            return;
        }
        Optional<SystemRightJPA> existing = rightDao.findByCode(newCode);
        if (existing.isPresent()) {
            for (SystemRoleJPA role : roleDao.findByRightCode(oldCode)) {
                role.getRights().add(existing.get());
            }
            deleteRight(oldCode);
        } else {
            log.info("renaming right {} to {}", oldCode, newCode);
            roleDao.findByRightCode(oldCode).forEach(SystemRoleJPA::touch);
            old.get().setCode(newCode);
            usersCache.reloadAllAfterCommit();
        }
    }

    private void deleteRight(String code) {
        rightDao.findByCode(code).ifPresent(right -> {
            log.info("deleting right {}", code);
            for (SystemRoleJPA role : roleDao.findByRightCode(code)) {
                role.getRights().remove(right);
                role.touch();
            }
            rightDao.delete(right);
            usersCache.reloadAllAfterCommit();
        });
    }
}
