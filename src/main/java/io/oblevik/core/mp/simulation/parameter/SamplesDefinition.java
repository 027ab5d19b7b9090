/*
 * Serializable description of sample generation: the property name each sample is stored under in
 * the context, plus the samples type, property type and setting strings passed to the samples
 * factory.
 */
package io.oblevik.core.mp.simulation.parameter;

import io.oblevik.runtime.mp.simulation.samples.SamplesType;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SamplesDefinition implements Serializable {

    private static final long serialVersionUID = 3976272984289244012L;

    private String propertyName;
    private SamplesType samplesType;
    private String propertyType;
    private List<String> settings;
}
