/*
 * Orders domain elements by code and, only when two codes compare equal, by collection code, so
 * elements that share a code still get a fixed order.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.imports.xml.domain.DomainElement;

import java.util.Comparator;

public class CodeAndCollectionCodeComparator  implements Comparator<DomainElement> {

    @Override
    public int compare(final DomainElement o1, final DomainElement o2) {
        final int mainCompare = o1.getCode().compareTo(o2.getCode());
        if (mainCompare == 0) {
            return o1.getCollectionCode().compareTo(o2.getCollectionCode());
        }
        return mainCompare;
    }
}
