package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.core.parameter.MatchMode;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Runtime definition of a parameter level. The name is the level code. Input levels use the
 * level creator, matcher, reverse flag and match mode; output levels the array flag.
 */
@Getter
@Setter
@ToString
public class ParameterLevel {

    private String name;
    private String type;
    private String levelCreator;
    private String matcher;
    private boolean reverseMatcher;
    private MatchMode matchMode = MatchMode.STANDARD;
    private boolean array;
}
