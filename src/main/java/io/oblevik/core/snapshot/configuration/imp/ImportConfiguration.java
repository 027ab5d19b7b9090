/*
 * Mutable settings for one import of a snapshot zip file. The path is fixed at construction, flags
 * are set through setters, and per-element ElementConfiguration objects are registered through the
 * chainable withConfiguration. getConfiguration falls back to a built-in default when nothing is
 * registered, while findConfigurationFor reports only what was registered. The progress listener
 * can only be given through the constructor and is read back as an Optional.
 */
package io.oblevik.core.snapshot.configuration.imp;

import io.oblevik.core.imports.SnapshotProgressListener;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.CanOverrideImportConfigurationItem;

import jakarta.annotation.Nullable;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class ImportConfiguration {

  @Getter private final Path snapshotZipFilePath;
  private SnapshotProgressListener progressListener;
  @Getter @Setter private boolean autocommitEnabled;
  @Getter @Setter private boolean considerConfigFile;
  @Getter @Setter @Nullable private ConfigOverwritten configOverwritten;
  @Getter @Setter @Nullable private String originalFileName;
  /**
   * EnumMap holding at most one configuration per element; registering the same element again
   * replaces the earlier entry.
   */
  private Map<SnapshotElement, ElementConfiguration> elementToConfigurationMapping = new EnumMap<>(SnapshotElement.class);

  public ImportConfiguration(Path snapshotZipFilePath) {
    this.snapshotZipFilePath = snapshotZipFilePath;
  }

  public ImportConfiguration(Path snapshotZipFilePath, SnapshotProgressListener snapshotProgressListener) {
    this.snapshotZipFilePath = snapshotZipFilePath;
    this.progressListener = snapshotProgressListener;
  }

  /**
   * Sets only considerConfigFile; autocommit stays false, there is no progress listener and no
   * element configuration.
   */
  public static ImportConfiguration createDefaultImportConfiguration(Path snapshotZipFilePath) {
    ImportConfiguration importConfiguration = new ImportConfiguration(snapshotZipFilePath);
    importConfiguration.setConsiderConfigFile(true);
    return importConfiguration;
  }

  /**
   * Uses containsKey rather than a null check, so an element registered with a null configuration
   * returns null instead of the default.
   */
  public ElementConfiguration getConfiguration(SnapshotElement element) {
    return elementToConfigurationMapping.containsKey(element) ?
      elementToConfigurationMapping.get(element) : getDefaultConfiguration(element);
  }

  public Optional<ElementConfiguration> findConfigurationFor(SnapshotElement element) {
    return Optional.ofNullable(elementToConfigurationMapping.get(element));
  }

  /**
   * Only TAG has a default; every other unregistered element yields null, so callers of
   * getConfiguration must expect null.
   */
  private ElementConfiguration getDefaultConfiguration(SnapshotElement element) {
    return element == SnapshotElement.TAG ? buildDefaultTagConfig() : null;
  }

  /**
   * Builds a new object on each call, so changes a caller makes to the returned default are not
   * seen by later calls.
   */
  private ElementConfiguration buildDefaultTagConfig() {
    ElementConfiguration elementConfiguration = new ElementConfiguration();
    elementConfiguration.addSingleConfigurationItem(new CanOverrideImportConfigurationItem(true));
    return elementConfiguration;
  }

  public Optional<SnapshotProgressListener> findProgressListener() {
    return Optional.ofNullable(progressListener);
  }

  /**
   * Mutates this instance and returns it, so several registrations can be chained on one
   * configuration.
   */
  public ImportConfiguration withConfiguration(SnapshotElement element, ElementConfiguration configuration) {
    elementToConfigurationMapping.put(element, configuration);
    return this;
  }
}
