/*
 * An immutable record, built through the Lombok builder, that carries import flags for six element
 * kinds, one nested record each. Components the builder never sets stay null, so readers must
 * handle a missing group. Parameter, function and flow groups share three flags; domain, test and
 * test package groups hold only removeNotInSnapshot.
 */
package io.oblevik.core.snapshot.configuration.imp;

import lombok.Builder;

@Builder
public record ConfigOverwritten(
  ParameterConfigOverwritten parameterConfig,
  FunctionConfigOverwritten functionConfig,
  FlowConfigOverwritten flowConfig,
  DomainConfigOverwritten domainConfig,
  TestConfigOverwritten testConfig,
  TestPackageConfigOverwritten testPackageConfig
) {

  public record ParameterConfigOverwritten(
    boolean removeNotInSnapshot,
    boolean forceDelete,
    boolean searchWithinParameterMatrix
  ) {
  }

  public record FunctionConfigOverwritten(
    boolean removeNotInSnapshot,
    boolean forceDelete,
    boolean searchWithinParameterMatrix
  ) {
  }

  public record FlowConfigOverwritten(
    boolean removeNotInSnapshot,
    boolean forceDelete,
    boolean searchWithinParameterMatrix
  ) {
  }

  public record DomainConfigOverwritten(
    boolean removeNotInSnapshot
  ) {
  }

  public record TestConfigOverwritten(
    boolean removeNotInSnapshot
  ) {
  }

  public record TestPackageConfigOverwritten(
    boolean removeNotInSnapshot
  ) {
  }
}
