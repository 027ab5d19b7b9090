/*
 * Rejects cell text that starts with one of the listed characters unless the whole text parses as
 * a number; null or empty text always passes.
 */
package io.oblevik.core.exports;

import com.google.common.collect.Sets;

import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.engine.types.number.NumberType;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CellValuePrefixValidator {
  public static final Set<Character> FORBIDDEN_PREFIXES = Sets.newHashSet('=', '+', '-', '@', '\t', '\r');

  private static final NumberType NUMBER_TYPE = new NumberType();

  public static void validate(String value) {

    if (StringUtils.isEmpty(value)) {
      return;
    }

    // The number check comes first, so a negative number that NUMBER_TYPE decodes is not rejected
    // for its leading minus sign.
    if (isNumber(value)) {
      return;
    }

    if (FORBIDDEN_PREFIXES.contains(value.charAt(0))) {
      throw new ForbiddenExportValuePrefixException(Messages.message("export.cell-value.invalid-prefix", value));
    }

  }

  private static boolean isNumber(String value) {
    try {
      NUMBER_TYPE.decode(value);
      return true;
    } catch (Exception e) {
      log.trace("Cell value {} is not a number.", value);
      return false;
    }
  }
}
