/*
 * Carries one message from a global search job: either a match found in a category element, or a
 * marker that a category's search ended or failed. Fields are set through the Lombok builder, and
 * the additionalInfo map holds extra values keyed by AdditionalInfoKey, such as match counts or an
 * error message. The two static factories build markers with only the job id, the category and one
 * info value, which is the shape the two is...Entry checks recognise.
 */
package io.oblevik.core.mp.search.global.entry;

import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;

import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public class GlobalSearchEntry {

    private int globalSearchJobId;

    private GlobalSearchCategory category;

    private GlobalSearchElement element;

    /**
     * Holds the matched object itself; the factory-built end and error markers leave it null.
     */
    private Object entry;

    @Singular("additionalInfo")
    private Map<AdditionalInfoKey, Object> additionalInfo;

    private String searchValue;


    public enum AdditionalInfoKey {
        PARAMETER_CODE,
        FOUND_ENTRIES_COUNT,
        MATCHES_COUNT,
        MATCHED_CELL_VALUES,
        ERROR
    }

    public Object getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey key){
        return additionalInfo.get(key);
    }

    public boolean containsAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey key){
        return additionalInfo.containsKey(key);
    }

    /**
     * True for the marker from getEndJobEntry: a category with no element or entry plus a
     * FOUND_ENTRIES_COUNT value; a match entry has an element set, so it never passes.
     */
    public boolean isCategoryEndJobEntry(){
        return category != null
                    && element == null
                    && entry == null
                    && additionalInfo.containsKey(AdditionalInfoKey.FOUND_ENTRIES_COUNT);
    }

    public boolean isCategoryErrorJobEntry(){
        return category != null
                    && element == null
                    && entry == null
                    && additionalInfo.containsKey(AdditionalInfoKey.ERROR);
    }

    public static GlobalSearchEntry getEndJobEntry(int globalSearchJobId,
                                                   GlobalSearchCategory category,
                                                   int foundEntryCounter){
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(category)
                .additionalInfo(AdditionalInfoKey.FOUND_ENTRIES_COUNT, foundEntryCounter)
                .build();
    }

    public static GlobalSearchEntry getErrorJobEntry(int globalSearchJobId,
                                                     GlobalSearchCategory category,
                                                     String errorMessage){
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(category)
                .additionalInfo(AdditionalInfoKey.ERROR, errorMessage)
                .build();
    }

}
