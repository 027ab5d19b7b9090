package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.filter.MatrixFilter;

import java.util.List;

/**
 * Row-level access to a parameter matrix, where a row is addressed by parameter id and entry id.
 */
public interface ParameterMatrixDao {

  /**
   * Count matrix entries
   *
   * @param pid parameter Id
   * @param filter filter, optional
   * @param like flag to match filter values with LIKE instead of equality
   * @return number of rows
   */
  int count(int pid, MatrixFilter filter, boolean like);

  /**
   * Find the distinct values of one level across a parameter's entries
   *
   * @param paramId Parameter Id
   * @param levelNo level number (1-based)
   * @return list of level values
   */
  List<String> findLevelValues(int paramId, int levelNo);

  /**
   * Update cell
   *
   * @param paramId parameter Id
   * @param rowid row Id
   * @param col column number
   * @param value cell value
   * @param param optional Parameter definition
   */
  void updateCell(int paramId, int rowid, int col, String value, ParameterDto param);

  /**
   * Find parameter entry using Parameter Entry Id and check if parameter is not
   * archive
   *
   * @param pid parameter Id
   * @param peid parameter Entry Id
   * @return Parameter Entry
   */
  ParameterEntry findAndCheckEntry(int pid, int peid);

  /**
   * Deletes the single row identified by parameter id and entry id.
   */
  void deleteRow(int pid, int peid);

  /**
   * Truncate parameter matrix (delete all rows)
   *
   * @param pid parameter Id
   */
  void truncate(int pid);

  /**
   * Truncate parameter matrix, deleting only the rows matching the filter
   *
   * @param pid parameter Id
   * @param filter filter
   */
  void truncate(int pid, MatrixFilter filter);

  void flush();

}
