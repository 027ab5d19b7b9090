/*
 * Loads every non-archived parameter and function in id order with one JPQL query each, converts
 * them to DTOs and then clears the persistence context. Conversion has to finish before the clear,
 * because lazy collections cannot be loaded from detached entities, and the caller's transaction
 * keeps them loadable until then. Each method logs how many rows it loaded and how long that took.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.Function;
import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.service.converter.FunctionConverter;
import io.oblevik.core.mp.service.converter.ParameterConverter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Bulk loader of all live (not archived) parameter and function definitions, used to fill the
 * startup caches. Callers hold the (read-only) transaction, so lazy collections can be converted.
 */
@Slf4j
@Component
public class LoaderJdbcDao {

  private static final String ALL_PARAMETERS_QUERY =
      "select p from Parameter p where p.archive = false order by p.id";
  private static final String ALL_FUNCTIONS_QUERY =
      "select f from Function f where f.archive = false order by f.id";
  /**
   * Hibernate fetch-size hint: the number of rows pulled per JDBC round trip, not a cap on how
   * many are returned.
   */
  private static final int FETCH_SIZE = 500;

  @PersistenceContext
  private EntityManager entityManager;

  private final ParameterConverter parameterConverter;
  private final FunctionConverter functionConverter;

  public LoaderJdbcDao(ParameterConverter parameterConverter, FunctionConverter functionConverter) {
    this.parameterConverter = parameterConverter;
    this.functionConverter = functionConverter;
  }

  public List<ParameterDto> getAllParameters() {
    long t = System.currentTimeMillis();
    List<Parameter> all = entityManager.createQuery(ALL_PARAMETERS_QUERY, Parameter.class)
        .setHint("org.hibernate.fetchSize", FETCH_SIZE)
        .getResultList();
    List<ParameterDto> result = new ArrayList<>(all.size());
    for (Parameter p : all) {
      result.add(parameterConverter.toDto(p));
    }
    // Detaches every entity in this persistence context, including any the caller loaded, so a
    // large load does not stay in memory; unflushed changes held in the context are discarded as
    // well.
    entityManager.clear();
    log.info("loaded {} parameters in {} ms", result.size(), System.currentTimeMillis() - t);
    return result;
  }

  public List<FunctionDto> getAllFunctions() {
    long t = System.currentTimeMillis();
    List<Function> all = entityManager.createQuery(ALL_FUNCTIONS_QUERY, Function.class)
        .setHint("org.hibernate.fetchSize", FETCH_SIZE)
        .getResultList();
    List<FunctionDto> result = new ArrayList<>(all.size());
    for (Function f : all) {
      result.add(functionConverter.toDto(f));
    }
    // Cleared after the functions are converted, for the same reason as after the parameters.
    entityManager.clear();
    log.info("loaded {} functions in {} ms", result.size(), System.currentTimeMillis() - t);
    return result;
  }
}
