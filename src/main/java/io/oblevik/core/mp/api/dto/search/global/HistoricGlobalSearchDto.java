/*
 * Extends the search request with the outcome of an earlier run: a job status per category, the
 * result entries and the date of the search. HistoricBuilder extends Builder<HistoricBuilder>, so
 * the inherited setters return HistoricBuilder and the chain can mix base and historic fields in
 * any order. Its validate() runs the base checks first and then requires the status map, the
 * entries and the date, so every built instance has all six fields non-null. toString reports only
 * the size of the entries.
 */
package io.oblevik.core.mp.api.dto.search.global;

import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Represents all categories with results obtained in history like: success results, warning results, failed results
 *
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class HistoricGlobalSearchDto extends GlobalSearchDto {

    /**
     * Contains category status response with its subject results.
     */
    private Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping;
    private Collection<GlobalSearchEntryDto> entries;
    private Date searchDate;

    /**
     * super(builder) fills the base fields because HistoricBuilder is a GlobalSearchDto.Builder;
     * the historic fields are copied by reference, with no copying of the map or the collection.
     */
    protected HistoricGlobalSearchDto(HistoricBuilder builder) {
        super(builder);
        categoryToJobStatusMapping = builder.categoryToJobStatusMapping;
        entries = builder.entries;
        searchDate = builder.searchDate;
    }

    /**
     * Prints the entries as a count, for example 3 entries give "entries=3", and a null collection
     * prints 0.
     */
    @Override
    public String toString() {
        return "GlobalSearchHistoricDto{" +
            "searchPhrase='" + super.getSearchPhrase() + '\'' +
            ", likeSearch=" + super.isLikeSearch() +
            ", checkedCategoryToConfigurationMapping=" + super.getCheckedCategoryToConfigurationMapping() +
            ", categoryToJobStatusMapping=" + categoryToJobStatusMapping +
            ", entries=" + (entries != null ? entries.size() : 0) +
            ", searchDate=" + searchDate +
            "}";
    }

    public static class HistoricBuilder extends GlobalSearchDto.Builder<HistoricBuilder> {
        private Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping;
        private Collection<GlobalSearchEntryDto> entries;
        private Date searchDate;

        /**
         * Replaces any map built up by earlier jobStatus calls; the caller's map is stored as
         * given.
         */
        public HistoricBuilder jobStatuses(Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
            this.categoryToJobStatusMapping = categoryToJobStatusMapping;
            return this;
        }

        /**
         * Creates an EnumMap on the first call, then puts into whichever map is current, which is
         * the caller's map if jobStatuses was called before; jobStatus(A, s1) followed by
         * jobStatus(A, s2) leaves the single entry A to s2.
         */
        public HistoricBuilder jobStatus(GlobalSearchCategory category, JobStatusDto jobStatusDto) {
            if (categoryToJobStatusMapping == null) {
                categoryToJobStatusMapping = new EnumMap<>(GlobalSearchCategory.class);
            }
            categoryToJobStatusMapping.put(category, jobStatusDto);
            return this;
        }

        public HistoricBuilder entries(Collection<GlobalSearchEntryDto> entries) {
            this.entries = entries;
            return this;
        }

        public HistoricBuilder searchDate(Date date) {
            this.searchDate = date;
            return this;
        }

        /**
         * Overridden so build() returns a HistoricGlobalSearchDto; validate() here dispatches to
         * the override below, so all historic checks run.
         */
        @Override
        public HistoricGlobalSearchDto build() {
            validate();
            return new HistoricGlobalSearchDto(this);
        }

        /**
         * Checks run in a fixed order (phrase, category map, statuses, entries, date) and the
         * first null found is the one reported; empty maps and an empty entries collection are
         * accepted.
         */
        @Override
        public void validate() {
            super.validate();
            if (categoryToJobStatusMapping == null) {
                throw new IllegalStateException("map with tags and its job statuses cannot be null!");
            }
            if (entries == null) {
                throw new IllegalStateException("entries collection cannot be null!");
            }
            if (searchDate == null) {
                throw new IllegalStateException("search date cannot be null!");
            }
        }
    }
}
