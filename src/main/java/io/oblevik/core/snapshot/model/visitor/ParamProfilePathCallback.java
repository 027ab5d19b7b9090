/*
 * Writes parameters taken from a multimap keyed like the function callback's. Profile-only
 * parameters go under the profile directory, and per-version parameters go under the version path;
 * each is handed to ParamWriter. Dictionary parameters are also recorded in the shared priorities
 * model together with the path they were written under. Lombok's constructor takes paramWriter,
 * params and priorities in field order and does not check for null.
 */
package io.oblevik.core.snapshot.model.visitor;

import com.google.common.collect.Multimap;

import io.oblevik.core.snapshot.job.exp.RegionVersionKey;
import io.oblevik.core.snapshot.job.exp.parameter.ParamWriter;
import io.oblevik.core.snapshot.model.ParamOrFuncPrioritiesModel;
import io.oblevik.core.snapshot.model.ParameterDtoAdapter;
import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@AllArgsConstructor
public class ParamProfilePathCallback extends ProfilePathCallbackAdapter {

    private final ParamWriter paramWriter;
    private final Multimap<RegionVersionKey, ParameterDtoAdapter> params;
    private final ParamOrFuncPrioritiesModel priorities;

    @Override
    public void onProfile(Path profilePath, ProfileModel profile) throws IOException {
        Collection<ParameterDtoAdapter> profileOnlyParams = params.get(RegionVersionKey.profileOnly(profile.getDisplayName()));
        if (CollectionUtils.isEmpty(profileOnlyParams)) {
            return;
        }

        for (ParameterDtoAdapter param : profileOnlyParams) {
            paramWriter.write(profilePath, param);
            // A parameter is recorded only after it has been written, so a write that throws
            // leaves it out of the priorities.
            prioritise(param, profilePath);
        }
    }

    @Override
    public void onVersion(Path versionPath, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException {
        Collection<ParameterDtoAdapter> paramsInRegion = params.get(new RegionVersionKey(profile.getDisplayName(), region.getDisplayName(), version.getDisplayName()));
        if (CollectionUtils.isEmpty(paramsInRegion)) {
            return;
        }

        for (ParameterDtoAdapter param : paramsInRegion) {
            paramWriter.write(versionPath, param);
            prioritise(param, versionPath);
        }
    }

    /**
     * This method is also called from onProfile, so the path recorded for a parameter can be a
     * profile directory as well as a version path.
     */
    private void prioritise(ParameterDtoAdapter param, Path versionPath) {
        if (param.getParameter().isDictionary()) {
            priorities.add(param, versionPath);
        }
    }
}
