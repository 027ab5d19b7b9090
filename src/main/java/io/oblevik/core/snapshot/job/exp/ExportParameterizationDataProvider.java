/*
 * Selects which parameterisable elements an export includes. getData reads the session-export flag
 * and the name, tag and type filter values from the element configuration, builds one predicate
 * per filter, and chains all three on the stream returned by the service. An element is kept only
 * if it passes every filter, and an empty tag or type set lets everything through. The class has
 * only static members and cannot be instantiated.
 */
package io.oblevik.core.snapshot.job.exp;

import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.manager.group.GroupElement;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.configuration.exp.item.NameFilter;
import io.oblevik.runtime.flow.FlowPrefix;

import jakarta.validation.constraints.NotNull;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExportParameterizationDataProvider {

  /**
   * Sentinel tag id: a filter tag with this id matches elements whose categories are empty.
   */
  public static final Integer WITHOUT_TAGS_ID = -1;
  public static final String WITHOUT_TAGS_NAME = "<without-tags>";

  private ExportParameterizationDataProvider() {
  }

  public static <T extends Parameterisable & GroupElement> Stream<T> getData(@NotNull ParameterizationService<T> service,
    @NotNull ElementConfiguration elementConfiguration) {
    boolean sessionExport = FilterUtils.isSessionExport(elementConfiguration);
    NameFilter nameFilter = FilterUtils.getNameFilter(elementConfiguration);
    Set<TagDto> containsTagsFilterValues = FilterUtils.getContainsTagsFilterValues(elementConfiguration);
    Set<String> hasType = FilterUtils.getHasTypeFilterValues(elementConfiguration);

    Predicate<T> startWithCodeFilter = createStartWithCodeFilter(nameFilter);
    Predicate<T> containsTagsFilter = createContainsTagFilter(containsTagsFilterValues);
    Predicate<T> hasTypeFilter = createHasTypeFilter(hasType);

    return service.getAll(!sessionExport, true)
        .filter(startWithCodeFilter)
        .filter(containsTagsFilter)
        .filter(hasTypeFilter);
  }

  private static <T extends Parameterisable> Predicate<T> createStartWithCodeFilter(NameFilter nameFilter) {
    Set<String> rawValues = nameFilter.getValues();
    Set<String> flowPrefixedValues = rawValues.stream()
        .map(FlowPrefix::withPrefix)
        .collect(Collectors.toSet());

    // Each flow element is compared against the configured names passed through
    // FlowPrefix.withPrefix, and every other element against the names as configured, so one
    // filter serves both.
    Function<T, Set<String>> valuesSelector = param -> isFlow(param) ? flowPrefixedValues : rawValues;

    return FilterUtils.createNameFilterPredicate(nameFilter, Parameterisable::getCode, valuesSelector, false);
  }

  private static <T extends Parameterisable> boolean isFlow(T param) {
    return (param instanceof FunctionDto functionDto) && (MpElementType.FLOW.equals(functionDto.getMpElementType()));
  }

  private static <T extends Parameterisable> Predicate<T> createHasTypeFilter(Set<String> filter) {
    // When the set is non-empty, only FunctionDto elements can pass, and only if their type is in
    // the set; the inner check ignores f, so it gives the same answer for every entry.
    return param -> (filter.isEmpty() || filter.stream().anyMatch(f -> {
      if (param instanceof FunctionDto functionDto) {
        return filter.contains(functionDto.getType());
      }

      return false;
    }));
  }

  private static <T extends Parameterisable> Predicate<T> createContainsTagFilter(Set<TagDto> filter) {
    // Passes if the element's categories contain any filter tag, or if the filter holds the
    // WITHOUT_TAGS_ID tag and the element has no categories; e.g. filter {A, without-tags} keeps
    // elements tagged A and untagged ones, but drops one tagged only B.
    return param -> filter.isEmpty() ||
        filter.stream()
            .anyMatch(f -> param.getCategories().contains(f) ||
                (WITHOUT_TAGS_ID.equals(f.getId()) && param.getCategories().isEmpty()));
  }
}
