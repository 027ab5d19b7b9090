package io.oblevik.core.mp.idgenerator;

import java.util.function.Supplier;

/**
 * Id generator bound to one database sequence, for rows inserted by JDBC (bypassing JPA id
 * generation). Thread-safe.
 */
public class SequenceStyleGenerator {

  private final Sequences sequence;
  private final Supplier<Object> source;

  SequenceStyleGenerator(Sequences sequence, Supplier<Object> source) {
    this.sequence = sequence;
    this.source = source;
  }

  public int next() {
    Object id = source.get();
    if (!(id instanceof Number number)) {
      throw new IllegalStateException("sequence " + sequence + " returned " + id);
    }
    return number.intValue();
  }

  @Override
  public String toString() {
    return "SequenceStyleGenerator[" + sequence + "]";
  }
}
