package io.oblevik.runtime.sandbox;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Where the editor takes suggested values of a context attribute from: a provider name and its serialized settings.
 */
@Getter
@ToString
@AllArgsConstructor
public class GmoSandboxSuggestedValue {

    private final String valueProviderName;
    private final String valueProviderSettings;
}
