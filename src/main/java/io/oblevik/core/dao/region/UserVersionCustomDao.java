/*
 * Read-only lookups of region versions and of their user assignments: all of them, one user's, or
 * one region version's.
 */
package io.oblevik.core.dao.region;

import io.oblevik.core.mp.manager.model.UserVersionData;
import io.oblevik.core.mp.manager.model.VersionData;

import java.util.List;

public interface UserVersionCustomDao {

	List<VersionData> getAllRegionVersions();

	List<UserVersionData> getUserRegionVersions();

	/**
	 * A literal null passed to getUserRegionVersions matches both the String and the Integer
	 * overload and will not compile; callers need a typed variable or a cast.
	 */
	List<UserVersionData> getUserRegionVersions(String user);

	List<UserVersionData> getUserRegionVersions(Integer regionVersionId);
}
