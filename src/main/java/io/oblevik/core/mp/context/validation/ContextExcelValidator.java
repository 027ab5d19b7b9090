/*
 * Reads a context-model workbook whose first three sheets are types, attributes and suggested
 * values, skips each sheet's header row, and turns the rows into objects that carry a correct flag
 * and an HTML-escaped error message. Calls must run in order: validateTypes fills the type codes
 * that validateAttributes checks, and validateAttributes fills the type-attribute codes that
 * validateSuggestedValue checks, so running a later step first meets null sets.
 * validateContextModel reads the types sheet and only counts rows flagged as context model.
 * Attributes and suggested values come back in hash sets whose equality uses their codes alone, so
 * a repeated key keeps only its first row.
 */
package io.oblevik.core.mp.context.validation;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.service.converter.BooleanToYesNoStringConverter;
import io.oblevik.runtime.sandbox.SandboxAttrGmoPersistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Przykładowa klasa prezentująca sposób walidacji Excela.<br/>
 * Każdą z walidowanych zakładek zwracana jest w postaci listy zawierającej szczegóły błędów (domyślnie kazdy obiekt ma stan poprawny)<br/>
 * <ul>
 * <li><b>validateTypes()</b> walidacja typów kontekstu. Czyli zakładki Typy</li>
 * <li><b>validateAttributes()</b> walidacja atrybutów kontekstu. Czyli zakładki Attrybuty</li>
 * <li><b>validateSuggestedValue()</b> walidacja listy podpowiedzi kontekstu. Czyli zakładki Podpowiedzi.
 * Warunkiem poprawności jest to, aby atrybut oraz typ wskazany istniał w powyższych zakładkach</li>
 * </ul>
 */

@Slf4j
public class ContextExcelValidator {

	private XSSFWorkbook workbook;
	/**
	 * formatCellValue returns the text the cell displays and an empty string for a missing cell,
	 * so the row readers get no null from it and can call equals on the results.
	 */
	private DataFormatter cellFormatter = new DataFormatter();
	/**
	 * Filled by readTypes and null until validateTypes has run once; the attribute and
	 * suggested-value checks look codes up here.
	 */
	private Set<String> typesCodes;
	@Getter
	private Set<String> attributeCodes;
	private BooleanToYesNoStringConverter booleanConverter = new BooleanToYesNoStringConverter();


	public ContextExcelValidator(XSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	public List<ContextTypeDto> validateTypes() {
		return readTypes();
	}

	public Set<ValidatedContextAttribute> validateAttributes() {
		return readAttributes();
	}

	public Set<ValidatedContextSuggestedValue> validateSuggestedValue() {
		return readSuggestedValue();
	}


	/**
	 * Only one context model can be set in file
	 * @return Flag returning true if import can continue; else - false.
	 */
	public boolean validateContextModel() {
		XSSFSheet sheet = workbook.getSheetAt(0);
		Iterator<Row> rowIterator = sheet.iterator();
		// Skips the header; a sheet without even a header row makes next() throw
		// NoSuchElementException.
		rowIterator.next(); //header row

		boolean importHasContextModel = false;
		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			boolean isContextModel = booleanConverter.toModel(cellFormatter.formatCellValue(row.getCell(2)));
			if (isContextModel) {
				// A second flagged row ends the scan with false; zero or one flagged row returns
				// true, so a file without a context model still passes.
				if (importHasContextModel) {
					return false;
				}

				importHasContextModel = true;
			}
		}

		return true;
	}

	private List<ContextTypeDto> readTypes() {
		List<ContextTypeDto> types = new ArrayList<>();
		typesCodes = new HashSet<>();
        XSSFSheet sheet = workbook.getSheetAt(0);
        Iterator<Row> rowIterator = sheet.iterator();
        rowIterator.next(); //header row

        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            ContextTypeDto type = new ContextTypeDto();
            // Column 0 is both the DTO name and the code that later attribute rows must reference.
            String code = cellFormatter.formatCellValue(row.getCell(0));
            type.setName(code);
            type.setDescription(cellFormatter.formatCellValue(row.getCell(1)));
			type.setContextModel(booleanConverter.toModel(cellFormatter.formatCellValue(row.getCell(2))));
			// getLastCellNum is one past the last cell index, so 4 means a cell may exist at index
			// 3; shorter rows leave the GMO table name unset.
			if (row.getLastCellNum() >= 4) {
				type.setGmoTableName(cellFormatter.formatCellValue(row.getCell(3)));
			}

            types.add(type);
            typesCodes.add(code);
        }

        return types;
	}

    private Set<ValidatedContextAttribute> readAttributes() {
    	attributeCodes = new HashSet<>();
    	Set<ValidatedContextAttribute> result = new HashSet<>();
        XSSFSheet sheet = workbook.getSheetAt(1);
        Iterator<Row> rowIterator = sheet.iterator();
        rowIterator.next(); //header row

		// Counts data rows from 1, so the first row below the header is reported as row 1 in
		// messages.
		int rowIndex = 1;
		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			String typeName = cellFormatter.formatCellValue(row.getCell(0));
			String attributeName = cellFormatter.formatCellValue(row.getCell(1));
			String attributeType = cellFormatter.formatCellValue(row.getCell(2));
			String attributeTypeName = cellFormatter.formatCellValue(row.getCell(3));
            boolean isMany = booleanConverter.toModel(cellFormatter.formatCellValue(row.getCell(4)));
            String description = cellFormatter.formatCellValue(row.getCell(5));

			ValidatedContextAttribute vsa = new ValidatedContextAttribute(typeName, attributeName, attributeType, attributeTypeName, isMany, description);
			// Columns 6 and 7 are read only when the row reaches index 7; otherwise persistence
			// and column stay null.
			if (row.getLastCellNum() >= 8) {
				String gmoPersistence = cellFormatter.formatCellValue(row.getCell(6));
				String gmoColumn = cellFormatter.formatCellValue(row.getCell(7));
				// A blank persistence cell defaults to NO.
				if (gmoPersistence == null || gmoPersistence.isEmpty()) {
					gmoPersistence = SandboxAttrGmoPersistence.NO.name();
				}
				// Upper-casing lets a lower-case spelling of a constant name pass valueOf in
				// validPersistenceType.
				gmoPersistence = gmoPersistence.toUpperCase();
				if (validPersistenceType(gmoPersistence)) {
					vsa.setGmoPersistence(gmoPersistence);
				} else {
					// Each failing check overwrites errorDescription, so only the last failure is
					// reported: a row with an unknown type and an unknown SANDBOX target shows
					// just the attribute-type message.
					vsa.setCorrect(false);
					vsa.setErrorDescription(message("context.model.import.error.attributes.incorrectGmoPersistence", rowIndex, StringEscapeUtils.escapeHtml4(gmoPersistence)));
				}

				vsa.setGmoColumn(gmoColumn);
			}
			if(!typesCodes.contains(typeName)) {
			    vsa.setCorrect(false);
                vsa.setErrorDescription(message("context.model.import.error.attributes.incorrectTypeInRowNr0ContainingAttribute1", rowIndex, StringEscapeUtils.escapeHtml4(vsa.toString())));
            }
			// Only SANDBOX attributes must name an existing type in column 3; the comparison is
			// case-sensitive.
			if (attributeType.equals("SANDBOX") && !typesCodes.contains(attributeTypeName)) {
				vsa.setCorrect(false);
				vsa.setErrorDescription(message("context.model.import.error.attributes.incorrectAttributeTypeInRowNr0ContainingAttribute1", rowIndex, StringEscapeUtils.escapeHtml4(vsa.toString())));
			}
			// Recorded even for incorrect rows, so suggested values for such an attribute still
			// pass their attribute check.
			attributeCodes.add(typeName + "-" + attributeName);
			rowIndex++;
            // A later row with the same type and attribute equals this one, and HashSet.add keeps
            // the first entry.
            result.add(vsa);
        }

        return result;
    }

	private boolean validPersistenceType(String gmoPersistence) {
		try {
			// valueOf needs an exact constant name; an unknown name throws
			// IllegalArgumentException, which is logged and turned into false.
			SandboxAttrGmoPersistence.valueOf(gmoPersistence.toUpperCase());
			return true;
		} catch (IllegalArgumentException e) {
			log.error("", e);
			return false;
		}
	}

	private Set<ValidatedContextSuggestedValue> readSuggestedValue() {
		Set<ValidatedContextSuggestedValue> result = new HashSet<>();
		XSSFSheet sheet = workbook.getSheetAt(2);
        Iterator<Row> rowIterator = sheet.iterator();
        rowIterator.next(); //header row

		int rowIndex = 1;
		//cells
		String previousType = "";
		// Together with previousType and previousParameter this holds the key of the group being
		// collected; an empty type marks that no group has started.
		String previousAttribute = "";
		String previousParameter = "";

		// Collects column 3 to column 4 pairs for the current group; a fresh map is made per
		// group, and each result keeps the map it was built with.
		Map<String, String> values = new HashMap<>();
		boolean typeError = false;
		String typeErrorDesc = null;
		boolean attributeError = false;
		String attributeErrorDesc = null;
		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			String typeName = cellFormatter.formatCellValue(row.getCell(0));
			String attributeName = cellFormatter.formatCellValue(row.getCell(1));
			String parameterName = cellFormatter.formatCellValue(row.getCell(2));
			// Rows are grouped by consecutive runs of equal type, attribute and parameter cells,
			// e.g. rows A-x-p, A-x-p, B-y-q give two groups, the first holding two values; a key
			// that comes back after another key starts a new group that equals the earlier one and
			// is dropped from the set.
			if (!typeName.equals(previousType) || !attributeName.equals(previousAttribute) || !parameterName.equals(previousParameter)) {
				// new combination or first one
				if (wasAtLeastOneRowProcessed(previousType)) {
					ValidatedContextSuggestedValue vsv = new ValidatedContextSuggestedValue(previousType, previousAttribute, previousParameter, values);
					if (typeError) {
					    vsv.setCorrect(false);
					    vsv.setErrorDescription(typeErrorDesc);
                    }
					// When both checks failed, the attribute message replaces the type message.
					if (attributeError) {
					    vsv.setCorrect(false);
					    vsv.setErrorDescription(attributeErrorDesc);
                    }
					result.add(vsv);
				}
				previousType = typeName;
				previousAttribute = attributeName;
				previousParameter = parameterName;

				typeError = false;
				attributeError = false;
				values = new HashMap<>();

				// Checks run once per group, on its first row, so messages cite that row's index.
				if(!typesCodes.contains(typeName)) {
				    typeError = true;
				    typeErrorDesc = message("context.model.import.error.suggestedValues.incorrectTypeInRowNr0ContainingAttribute1", rowIndex, StringEscapeUtils.escapeHtml4(typeName));
                }

				if(!attributeCodes.contains(typeName + "-" + attributeName)) {
				    attributeError = true;
				    attributeErrorDesc = message("context.model.import.error.suggestedValues.incorrectAttributeInRow0", rowIndex, StringEscapeUtils.escapeHtml4(attributeName));
                }
			}

			// A repeated value key within one group keeps the last value.
			values.put(cellFormatter.formatCellValue(row.getCell(3)),  cellFormatter.formatCellValue(row.getCell(4)));
			rowIndex++;
		}
		// Flushes the final group, which the loop only emits when a following key starts.
		if (wasAtLeastOneRowProcessed(previousType)) {
		    ValidatedContextSuggestedValue vsv = new ValidatedContextSuggestedValue(previousType, previousAttribute, previousParameter, values);
            if (typeError) {
                vsv.setCorrect(false);
                vsv.setErrorDescription(typeErrorDesc);
            }
            if (attributeError) {
                vsv.setCorrect(false);
                vsv.setErrorDescription(attributeErrorDesc);
            }
			result.add(vsv);
		}

        return result;
    }

	private boolean wasAtLeastOneRowProcessed(Object previousType) {
		// A group whose type cell is blank is never emitted, since its key looks like the starting
		// state.
		return !"".equals(previousType);
	}

	@Getter
	public static class ValidatedContextAttribute {
	    @Setter private String typeName;
	    @Setter private String attributeName;
	    @Setter private String attributeType;
	    @Setter private String attributeTypeName;
	    @Setter private boolean multi;
	    @Setter private String gmoPersistence;
	    @Setter private String gmoColumn;
	    @Setter private String description;
	    @Setter private boolean correct;
	    @Setter private String errorDescription = "";
	    ValidatedContextAttribute(String typeCodeCell, String attributeCodeCell, String attributeTypeCell, String attributeTypeCodeCell, boolean multi, String description) {
			this.typeName = typeCodeCell;
			this.attributeName = attributeCodeCell;
	    	this.attributeType = attributeTypeCell;
	    	this.attributeTypeName = attributeTypeCodeCell;
	    	this.multi = multi;
	    	this.description = description;
	    	this.correct = true;
	    }
	    /**
	     * Hash and equality use only the type and attribute names, matching the keys stored in
	     * attributeCodes.
	     */
	    @Override
	    public int hashCode() {
	    	final int prime = 31;
	    	int result = 17;
	    	result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
	    	result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
	    	return result;
	    }
	    @Override
	    public boolean equals(Object obj) {
	    	if (this == obj) {
				return true;
			}
	    	if (obj == null) {
				return false;
			}
	    	if (getClass() != obj.getClass()) {
				return false;
			}
	    	ValidatedContextAttribute other = (ValidatedContextAttribute) obj;
	    	if (attributeName == null) {
				if (other.attributeName != null) {
					return false;
				}
			} else if (!attributeName.equals(other.attributeName)) {
				return false;
			}
	    	if (typeName == null) {
	    		return other.typeName == null;
	    	} else {
	    		return typeName.equals(other.typeName);
	    	}
	    }

        @Override
        public String toString() {
            // This text is what the attribute error messages embed after HTML escaping.
            return "[typeCode='" + typeName + "', attributeCode='" + attributeName + "']";
        }
	}

	@Setter
	public static class ValidatedContextSuggestedValue {
	    private String typeName;
	    private String attributeName;
	    private String parameterName;
	    private Map<String, String> values;
	    private boolean correct;
	    private String errorDescription = "";
	    ValidatedContextSuggestedValue(String typeCodeCell, String attributeCodeCell, String parameterCodeCell, Map<String, String> values) {
			this.typeName = typeCodeCell;
			this.attributeName = attributeCodeCell;
			this.parameterName = parameterCodeCell;
	    	this.values = values;
	    	this.correct = true;
	    }
	    @Override
	    public int hashCode() {
	    	final int prime = 31;
	    	int result = 1;
	    	result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
	    	result = prime * result + ((parameterName == null) ? 0 : parameterName.hashCode());
	    	result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
	    	return result;
	    }
	    @Override
	    public boolean equals(Object obj) {
	    	if (this == obj) {
				return true;
			}
	    	if (obj == null) {
				return false;
			}
	    	if (getClass() != obj.getClass()) {
				return false;
			}
	    	ValidatedContextSuggestedValue other = (ValidatedContextSuggestedValue) obj;
	    	if (attributeName == null) {
				if (other.attributeName != null) {
					return false;
				}
			} else if (!attributeName.equals(other.attributeName)) {
				return false;
			}
	    	if (parameterName == null) {
				if (other.parameterName != null) {
					return false;
				}
			} else if (!parameterName.equals(other.parameterName)) {
				return false;
			}
	    	if (typeName == null) {
	    		return other.typeName == null;
	    	} else {
	    		return typeName.equals(other.typeName);
	    	}
	    }
        @Override
	    public String toString() {
	    	return "[typeCode='" + typeName + "', attributeCode='" + attributeName + "', parameterCode='" + parameterName + "']";
	    }

        public String getTypeName() {
            return typeName;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public String getParameterName() {
            return parameterName;
        }

        public Map<String, String> getValues() {
            return values;
        }

        public boolean isCorrect() {
            return correct;
        }

        public String getErrorDescription() {
            return errorDescription;
        }
	}

}
