/*
 * Holds string values keyed by level index and builds a %-wildcard pattern for the vararg levels,
 * index 7 upward, joined by "#col#". The varargs constructor maps the i-th value to key i, passing
 * eight or more values through MpHelper.normalize first; the map constructor and copy build a new
 * HashMap from the given entries. Equality and hash code depend only on the level map.
 */
package io.oblevik.core.mp.api.helper;

import io.oblevik.runtime.helper.MpHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MatrixValuesHolder {
    private final static String HIGHER_LEVEL_SEPARATOR = "#col#";
    private final Map<Integer, String> levelsMapping;
    private static MpHelper helper = new MpHelper();


    public MatrixValuesHolder(Map<Integer, String> levelsMapping) {
        // Copying the map keeps later changes to the caller's map out of this holder.
        this.levelsMapping = new HashMap<>(levelsMapping);
    }

    public MatrixValuesHolder(String... levelsValues) {
        this.levelsMapping = new HashMap<>();

        String[] logicalLevels;
        // eight or more values include the vararg levels, which need normalizing
        if(levelsValues.length>=8){
            logicalLevels = helper.normalize(levelsValues);
        }
        else {
            logicalLevels = levelsValues;
        }

        for (int i = 0; i < logicalLevels.length; i++) {
            this.levelsMapping.put(i, logicalLevels[i]);
        }
    }

    public String getValue(int index) {
        return levelsMapping.get(index);
    }

    public Set<Integer> getLevelsIds() {
        // Returns the map's own key view rather than a copy.
        return levelsMapping.keySet();
    }

    public boolean containsLevel(int levelId) {
        return levelsMapping.containsKey(levelId);
    }

    public static MatrixValuesHolder copy(MatrixValuesHolder source){
        Map<Integer, String> copyLevelsMapping = new HashMap<>();
        for(Integer levelId: source.getLevelsIds()){
            String value = source.getValue(levelId);
            copyLevelsMapping.put(levelId,value);
        }
        return new MatrixValuesHolder(copyLevelsMapping);
    }

    /**
     * Walks the sorted vararg levels, writing "%" for each absent level and the value for each
     * present one, joined by "#col#", up to level parameterLevelsCount-1. Example with a count of
     * 10 and only level 8 = "x": level 7 is absent, so "%#col#" is written; level 8 gives
     * "x#col#"; the trailing step adds "%" for level 9, giving "%#col#x#col#%".
     */
    public String getVarargValues(int parameterLevelsCount, boolean likeSearch){
        Collection<Integer> varargLevelsIds = getVarargLevelIds();
        StringBuilder sb = new StringBuilder();
        int lastVirtualLevelId = 7;

        if(!containsLevel(lastVirtualLevelId)){
            sb.append(isLastLevel(lastVirtualLevelId, parameterLevelsCount) ? "%" : "%"+HIGHER_LEVEL_SEPARATOR);
        }

        for(Integer levelId: varargLevelsIds){
            // Fills gaps between present levels: after level 7, level 9 is preceded by one
            // "%#col#" for level 8, while the first level 7 gives 7-7-1 = -1 and adds nothing.
            sb.append(addVarargsLevelSeparator(levelId - lastVirtualLevelId - 1));
            sb.append(resolveCurrentVarargsLevel(levelId, isLastLevel(levelId, parameterLevelsCount), likeSearch));

            lastVirtualLevelId = levelId;
        }

        // Pads with wildcard levels up to the last level; with level 7 as the last present level
        // and a count of 10, this appends "%#col#%" for levels 8 and 9.
        if(!isLastLevel(lastVirtualLevelId, parameterLevelsCount)){
            sb.append(addLevelSeparatorToCompleteVarargsLevelsCount(lastVirtualLevelId,parameterLevelsCount-1));
        }
        return sb.toString();
    }

    /**
     * Collects keys of 7 and above, in ascending order.
     */
    private Collection<Integer> getVarargLevelIds(){
        List<Integer> levelIds = new ArrayList<>();
        int lastNormalLevelId = 7;
        for(Integer key: levelsMapping.keySet()){
            if(key>=lastNormalLevelId){
                levelIds.add(key);
            }
        }
        Collections.sort(levelIds);
        return levelIds;
    }
    private String addVarargsLevelSeparator(int separatorCount){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i<separatorCount; i++){
            sb.append("%"+HIGHER_LEVEL_SEPARATOR);
        }
        return sb.toString();
    }

    private String resolveCurrentVarargsLevel(int levelId, boolean lastLevel, boolean likeSearch){
        StringBuilder sb = new StringBuilder();

        String levelValue = levelsMapping.get(levelId);

        // With likeSearch a non-empty value is wrapped as "%value%", and an empty value is
        // appended unwrapped.
        if (!StringUtils.isEmpty(levelValue) && likeSearch)
            sb.append("%").append(levelsMapping.get(levelId)).append("%");
        else
            sb.append(levelsMapping.get(levelId));

        if(!lastLevel){
            sb.append(HIGHER_LEVEL_SEPARATOR);
        }

        return sb.toString();
    }
    private boolean isLastLevel(int levelId, int parameterLevelCount){
        // Levels are zero-based, so the last of n levels has id n-1.
        return levelId ==  parameterLevelCount-1;
    }

    private String addLevelSeparatorToCompleteVarargsLevelsCount(int lastVirtualLevelId, int parameterLevelsCount ){
        return addVarargsLevelSeparator(parameterLevelsCount - lastVirtualLevelId -1)+"%";
    }
    @Override
    public String toString() {
        return "MatrixValuesHolder{" +
                levelsMapping +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MatrixValuesHolder that = (MatrixValuesHolder) o;

        if (!levelsMapping.equals(that.levelsMapping)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return levelsMapping.hashCode();
    }
}
