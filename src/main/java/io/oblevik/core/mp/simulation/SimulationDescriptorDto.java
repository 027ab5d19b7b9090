package io.oblevik.core.mp.simulation;

import io.oblevik.core.mp.api.picker.Pickable;

import java.io.Serializable;
import java.util.Date;

import lombok.Value;

/**
 * A stored simulation offered for picking: its identity and last change.
 */
@Value
public class SimulationDescriptorDto implements Pickable, Serializable {
    Integer id;
    String name;
    String modifiedBy;
    Date modifiedDate;
}
