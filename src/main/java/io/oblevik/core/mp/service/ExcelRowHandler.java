/*
 * Callback invoked with one row's cell values as strings.
 */
package io.oblevik.core.mp.service;

@FunctionalInterface
public interface ExcelRowHandler {
    void onRow(String[] rowValues);
}
