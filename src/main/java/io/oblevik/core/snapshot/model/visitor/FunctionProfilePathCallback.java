/*
 * Writes function bodies taken from a multimap that is grouped in advance by profile, region and
 * version display names. onProfile looks up the profile-only key and writes each function under
 * the profile directory. onVersion looks up the full triple and writes under the version path.
 * Each adapter derives its own file path from the base path given to it; that file is created, and
 * then FunctionBodyWriter writes the function's name and model into it. Region visits are left as
 * the inherited no-op.
 */
package io.oblevik.core.snapshot.model.visitor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import io.oblevik.core.snapshot.job.exp.RegionVersionKey;
import io.oblevik.core.snapshot.job.exp.function.FunctionBodyWriter;
import io.oblevik.core.snapshot.model.DtoAdapter;
import io.oblevik.core.snapshot.model.FunctionModelFactory;
import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

public class FunctionProfilePathCallback<T extends DtoAdapter> extends ProfilePathCallbackAdapter {

    /**
     * The caller's multimap is kept by reference, and the constructor checks only that it is not
     * null.
     */
    private final Multimap<RegionVersionKey, T> functions;

    public FunctionProfilePathCallback(Multimap<RegionVersionKey, T> functions) {
        Preconditions.checkNotNull(functions);
        this.functions = functions;
    }

    @Override
    public void onProfile(Path profilePath, ProfileModel profile) throws IOException {
        Collection<T> profileOnlyFunctions = functions.get(RegionVersionKey.profileOnly(profile.getDisplayName()));
        // If no functions are found under this key, no writer is created and no file is touched.
        if (CollectionUtils.isEmpty(profileOnlyFunctions)) {
            return;
        }

        // One writer is created per call and reused for every function under this key.
        FunctionBodyWriter writer = new FunctionBodyWriter();

        for (T function : profileOnlyFunctions) {
            Path functionPath = PathUtils.createFile(function.getPath(profilePath));
            writer.write(function.getName(), functionPath, FunctionModelFactory.create(function.getDto()));
        }
    }

    @Override
    public void onVersion(Path versionPath, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException {
        // The key is built from the visitor's display names, so the multimap must have been filled
        // with the same names, or the lookup finds nothing.
        Collection<T> functionInRegion = functions.get(new RegionVersionKey(profile.getDisplayName(), region.getDisplayName(), version.getDisplayName()));
        if (CollectionUtils.isEmpty(functionInRegion)) {
            return;
        }

        FunctionBodyWriter writer = new FunctionBodyWriter();

        for (T function : functionInRegion) {
            Path functionPath = PathUtils.createFile(function.getPath(versionPath));
            writer.write(function.getName(), functionPath, FunctionModelFactory.create(function.getDto()));
        }
    }
}
