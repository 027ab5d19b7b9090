package io.oblevik.core.mp.api.dto.test;

import io.oblevik.core.mp.api.picker.Pickable;

import java.io.Serializable;
import java.util.Date;

import lombok.Value;

/**
 * A stored test case package offered for picking, with the number of test cases it holds.
 */
@Value
public class TestCasePackageDescriptor implements Pickable, Serializable {
    Integer id;
    String name;
    String modifiedBy;
    Date modifiedDate;
    Long testCaseCount;
}
