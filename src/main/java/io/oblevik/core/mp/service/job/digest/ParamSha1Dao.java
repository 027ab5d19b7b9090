/*
 * Data access for counting parameter entries and batch-writing their sha1 codes.
 */
package io.oblevik.core.mp.service.job.digest;

import java.util.List;

public interface ParamSha1Dao {

	int countAllEntries();

	void updateSha1Values( List<UpdateSha1Request> buffer );

}
