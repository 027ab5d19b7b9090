/*
 * Spring Data repository of users that feeds the users cache: full loads and per-login reloads
 * with rights fetched, plus the latest lastUpdate and the changed logins that UserCacheWatcher
 * polls.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.SystemUserJPA;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Users store. The fetching queries load roles and their rights in one go, so results can be used
 * outside a transaction.
 */
public interface UserManagementDao extends JpaRepository<SystemUserJPA, Integer> {

    Optional<SystemUserJPA> findByLogin(String login);

    /**
     * distinct keeps one user per result although the fetch joins over roles and rights yield a
     * row per right.
     */
    @Query("select distinct u from SystemUserJPA u left join fetch u.roles r left join fetch r.rights where u.login = ?1")
    Optional<SystemUserJPA> findWithRightsByLogin(String login);

    @Query("select distinct u from SystemUserJPA u left join fetch u.roles r left join fetch r.rights order by u.login")
    List<SystemUserJPA> findAllWithRights();

    /**
     * UsersCacheManager.reloadUsers returns early for an empty login collection, so it never
     * passes an empty list here.
     */
    @Query("select distinct u from SystemUserJPA u left join fetch u.roles r left join fetch r.rights where u.login in ?1")
    List<SystemUserJPA> findAllWithRightsByLoginIn(List<String> logins);

    /**
     * Strictly later, so a user whose lastUpdate equals the watcher's stored maximum is not
     * reloaded twice.
     */
    @Query("select u.login from SystemUserJPA u where u.lastUpdate > ?1")
    List<String> findLoginsChangedAfter(Date date);

    @Query("select max(u.lastUpdate) from SystemUserJPA u")
    Date getMaxLastUpdate();
}
