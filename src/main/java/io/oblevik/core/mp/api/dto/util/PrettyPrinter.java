/*
 * Builds a one-line bracketed summary of a ParameterDto for logs or display. print appends the
 * fixed fields first, then adds an optional fragment only when its flag or value is set. It hands
 * the external-source block to externalSourceDetails and, when full is true, the level and
 * category listings to extraInfo. Both helpers write into the same StringBuilder before the
 * closing bracket is added. SQL text is passed through printSql.
 */
package io.oblevik.core.mp.api.dto.util;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.helper.SqlUtil;

import lombok.experimental.UtilityClass;
import lombok.val;

import org.apache.commons.collections4.CollectionUtils;

@UtilityClass
public class PrettyPrinter {

  /**
   * Input and output levels are read with size(), so both lists must be non-null here. For id 7
   * and code X the output starts "P#7[X, in=2, out=1".
   */
  public static String print(ParameterDto dto, boolean full) {
    val sb = new StringBuilder(256);
    sb.append("P#").append(dto.getId());
    sb.append('[').append(dto.getCode());
    sb.append(", in=").append(dto.getInputLevels().size());
    sb.append(", out=").append(dto.getOutputLevels().size());
    sb.append(", last=").append(DateUtil.printTimestamp(dto.getLastUpdate()));
    sb.append(", sid=").append(dto.getSessionId());
    sb.append(", ").append(dto.isNullable() ? "nullable" : "notnull");
    sb.append(", ").append(dto.isCacheable() ? "cacheable" : "not cached");
    sb.append(", ").append(dto.isHead() ? "head" : "session");

    if (dto.isSlave()) {
      sb.append(", masterName=").append(dto.getMasterName());
    }

    if (dto.isArchive()) {
      sb.append(", archived");
    }

    if (dto.isDistinct()) {
      sb.append(", distinct");
    }

    if (dto.isEagerReload()) {
      sb.append(", eager");
    }

    if (dto.isHotswapReload()) {
      sb.append(", hotswap");
    }

    if (dto.getLinkedParamId() != null) {
      sb.append(", link=").append(dto.getLinkedParamId());
    }

    if (dto.isExternalSource()) {
      externalSourceDetails(dto, sb);
    }

    // The region code falls back to "?" when getRegion() returns null, but the version number is
    // still printed whenever a region version exists, e.g. ", ver=?/3".
    if (dto.getRegionVersion() != null) {
      RegionDto region = dto.getRegion();
      sb.append(", ver=").append(region != null ? region.getCode() : "?")
          .append('/').append(dto.getRegionVersion().getNumber());
    }

    if (dto.getProfileCode() != null) {
      sb.append(", profile=").append(dto.getProfileCode());
    }

    // The extra listings are appended before the closing bracket, so they sit inside the summary's
    // brackets.
    if (full) {
      extraInfo(dto, sb);
    }

    sb.append(']');
    return sb.toString();
  }

  private static void externalSourceDetails(ParameterDto dto, StringBuilder sb) {
    sb.append(", ext source:");
    sb.append(" [autoRefresh] = ").append(dto.isAutoRefresh());
    // The period is printed only when auto refresh is on; the flag itself is always printed.
    if (dto.isAutoRefresh()) {
      sb.append(", [autoRefreshPeriod] = ").append(dto.getAutoRefreshPeriod());
    }
    sb.append(", [externalDataSource] = ").append(dto.getExternalDataSource());
    sb.append(" [in-mem] = ").append(printSql(dto.getExternalInMemQuery()));
    sb.append(" [non-mem] = ").append(printSql(dto.getExternalNonMemQuery()));
    sb.append(" [fprint] = ").append(printSql(dto.getExternalFingerprintQuery()));
  }

  private static void extraInfo(ParameterDto dto, StringBuilder sb) {
    // Null or empty lists are skipped, so a parameter with no levels or categories adds nothing
    // here.
    if (CollectionUtils.isNotEmpty(dto.getInputLevels())) {
      sb.append(Printer.print(dto.getInputLevels(), "input levels"));
    }

    if (CollectionUtils.isNotEmpty(dto.getOutputLevels())) {
      sb.append(Printer.print(dto.getOutputLevels(), "output levels"));
    }

    if (CollectionUtils.isNotEmpty(dto.getCategories())) {
      sb.append(Printer.print(dto.getCategories(), "categories"));
    }
  }

  private static String printSql(String sql) {
    return SqlUtil.printInline(sql);
  }

}
