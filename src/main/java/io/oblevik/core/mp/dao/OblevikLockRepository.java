package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.snapshot.lock.OblevikLock;
import io.oblevik.core.domain.snapshot.lock.OblevikLockType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OblevikLockRepository extends JpaRepository<OblevikLock, Integer> {

  /** The lock of the given type held by the user, or null when there is none. */
  OblevikLock findByTypeAndUsername(OblevikLockType type, String username);

  List<OblevikLock> findAllByType(OblevikLockType type);
}
