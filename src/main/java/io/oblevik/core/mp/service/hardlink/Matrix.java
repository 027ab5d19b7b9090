package io.oblevik.core.mp.service.hardlink;

/**
 * A params table hash code with meta data used by the deduplication algorithm
 */
public record Matrix(
		String hash,
		int size,
		long calculationTime) {
	
	/**
	 * size is the number of rows; calculationTime is in milliseconds.
	 */
	@Override
	public String toString() {
		return "[" + hash + ", size=" + size + ", time=" + calculationTime + "]";
	}

}
