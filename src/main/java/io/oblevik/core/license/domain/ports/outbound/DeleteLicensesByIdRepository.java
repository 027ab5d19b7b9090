/*
 * Outbound port that removes stored licences by their ids.
 */
package io.oblevik.core.license.domain.ports.outbound;

import java.util.List;

public interface DeleteLicensesByIdRepository {

    void deleteAllById(List<Integer> ids);
}
