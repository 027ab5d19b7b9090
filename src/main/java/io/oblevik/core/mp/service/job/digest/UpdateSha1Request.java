/*
 * Immutable pair of an entry id and a digest string, with a generated constructor, getters and
 * toString.
 */
package io.oblevik.core.mp.service.job.digest;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@Getter
@ToString
public class UpdateSha1Request {
	
	private final int paramEntryId;
	private final String sha1;
	
}
