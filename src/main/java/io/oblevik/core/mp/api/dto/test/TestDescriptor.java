package io.oblevik.core.mp.api.dto.test;

import io.oblevik.core.mp.api.picker.Pickable;

import java.io.Serializable;
import java.util.Date;

import lombok.Value;

/**
 * A stored test case offered for picking: its identity and last change.
 */
@Value
public class TestDescriptor implements Pickable, Serializable {
    Integer id;
    String name;
    String modifiedBy;
    Date modifiedDate;
}
