package io.oblevik.core.mp.idgenerator;

import jakarta.persistence.EntityManagerFactory;

import java.util.EnumMap;
import java.util.Map;

import org.hibernate.StatelessSession;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.generator.BeforeExecutionGenerator;
import org.hibernate.generator.EventType;
import org.hibernate.generator.Generator;
import org.springframework.stereotype.Component;

/**
 * One SequenceStyleGenerator per Sequences constant. Ids come from the very generator (and pooled
 * optimizer) Hibernate uses for the sequence's entity, so JDBC and JPA inserts share one id range.
 */
@Component
public class SequenceStyleGenerators {

  private final EntityManagerFactory entityManagerFactory;
  private final Map<Sequences, SequenceStyleGenerator> generators = new EnumMap<>(Sequences.class);

  public SequenceStyleGenerators(EntityManagerFactory entityManagerFactory) {
    this.entityManagerFactory = entityManagerFactory;
  }

  public synchronized SequenceStyleGenerator get(Sequences sequence) {
    return generators.computeIfAbsent(sequence,
        s -> new SequenceStyleGenerator(s, () -> generate(s)));
  }

  private Object generate(Sequences sequence) {
    SessionFactoryImplementor factory = entityManagerFactory.unwrap(SessionFactoryImplementor.class);
    Generator generator = factory.getMappingMetamodel()
        .getEntityDescriptor(sequence.getEntityClass()).getGenerator();
    if (!(generator instanceof BeforeExecutionGenerator beforeExecution)) {
      throw new IllegalStateException("no sequence generator for " + sequence);
    }
    // The optimizer only reaches the database once per allocation block; a stateless session
    // keeps that call out of the caller's persistence context.
    try (StatelessSession session = factory.openStatelessSession()) {
      return beforeExecution.generate((SharedSessionContractImplementor) session, null, null,
          EventType.INSERT);
    }
  }
}
