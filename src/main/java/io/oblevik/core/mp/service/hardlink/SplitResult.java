package io.oblevik.core.mp.service.hardlink;

import java.util.List;

/**
 * Stores the result of a link split operation
 * 
 * group: ids of the params that were linked to the previous owner
 * newOwnerId: ParameterId, which now stores all the entries
 */
record SplitResult(List<Integer> group, int newOwnerId) {}
