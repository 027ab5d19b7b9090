/*
 * Builds simulation sample sets from a samples type, a parameter type name and a list of setting
 * strings. createSamples first maps the type name to a Java class through
 * smartParamTypeToJavaType. It then either converts every setting into a list-based set, or reads
 * the first two settings as values of that class and the third as a BigDecimal for a range-based
 * set, passing a fourth raw setting along when the list has one.
 */
package io.oblevik.core.mp.simulation.samples;

import io.oblevik.core.utils.Convert;
import io.oblevik.runtime.mp.simulation.samples.RangeBasedSamples;
import io.oblevik.runtime.mp.simulation.samples.Samples;
import io.oblevik.runtime.mp.simulation.samples.SamplesType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public final class SamplesFactory {

  /**
   * Throws so that even reflective construction fails; only the static method is usable.
   */
  private SamplesFactory() {
    throw new UnsupportedOperationException();
  }

  public static Samples<?> createSamples(SamplesType samplesType, String smartParamType, List<String> settings) {
    var valueObjectType = smartParamTypeToJavaType(smartParamType);
    // Any samples type other than LIST_BASED builds a range. Exactly three settings pick the
    // four-argument constructor; any other size reads settings.get(3), so two settings fail on
    // get(2) and settings past the fourth are ignored. Example: "number" with ["1","10","0.5"]
    // gives BigDecimal bounds 1 and 10 and BigDecimal 0.5.
    return samplesType == SamplesType.LIST_BASED ?
            new Samples.ListBasedSamples<>(Convert.convertList(valueObjectType, settings)) :
            settings.size() == 3 ?
                    new RangeBasedSamples<>(
                            valueObjectType,
                            Convert.convert(valueObjectType, settings.get(0)),
                            Convert.convert(valueObjectType, settings.get(1)),
                            Convert.convert2BigDecimal(settings.get(2))) :
                    new RangeBasedSamples<>(
                            valueObjectType,
                            Convert.convert(valueObjectType, settings.get(0)),
                            Convert.convert(valueObjectType, settings.get(1)),
                            Convert.convert2BigDecimal(settings.get(2)),
                            settings.get(3));
  }

  /**
   * Matching ignores case, so "Date" and "DATE" both give Date.class; an unknown name returns
   * null, which createSamples then hands to Convert as the value type.
   */
  private static Class<?> smartParamTypeToJavaType(String smartParamType) {
    if ("date".equalsIgnoreCase(smartParamType)) {
      return Date.class;
    }
    if ("integer".equalsIgnoreCase(smartParamType)) {
      return Integer.class;
    }
    if ("number".equalsIgnoreCase(smartParamType)) {
      return BigDecimal.class;
    }
    if ("string".equalsIgnoreCase(smartParamType)) {
      return String.class;
    }
    return null;
  }
}
