/*
 * Base class of the snapshot job tests, with helpers that create functions and parameters in a
 * work session, publish that session, wait for the published heads, export a filtered snapshot and
 * rewrite its codes. Tests call them in that order: create, publish, awaitHeads, export, then
 * optionally retoken before importing. The two parameterization services read published heads,
 * which `awaitHeads` and `functionHeadExists` use. `retoken` copies an exported zip with one code
 * token swapped, so the same snapshot can go into a profile where its codes are new.
 */
package io.oblevik.jobs.snapshot;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.SnapshotFacade;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.SnapshotConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.ProfileFilter;
import io.oblevik.core.snapshot.configuration.exp.item.StartWithCodeFilter;
import io.oblevik.core.snapshot.export.SnapshotExportResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.awaitility.Awaitility;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

/** Helpers of the snapshot job tests: building, publishing and exporting content of a profile. */
abstract class SnapshotJobSupport extends JobTestSupport {

    @Autowired SnapshotFacade snapshotFacade;
    @Autowired FunctionManager functionManager;
    @Autowired ParameterManager parameterManager;
    @Autowired MpCrudService2 mpCrudService;
    @Autowired MppFacade mppFacade;
    @Autowired WorkSessionService workSessionService;
    @Autowired ParameterizationService<ParameterDto> parameters;
    @Autowired ParameterizationService<FunctionDto> functions;

    /**
     * Builds a rhino function with the arguments "ctx, a" and the given body under the profile,
     * and returns the int the manager gives back.
     */
    int createFunction(String code, String profile, String body) {
        FunctionDto function = new FunctionDto(0, code, "rhino");
        RhinoFunctionDto impl = new RhinoFunctionDto(code);
        impl.setArguments("ctx, a");
        impl.setBody(body);
        function.setImpl(impl);
        function.setProfileCode(profile);
        return functionManager.createOrUpdateFunction(function, profile);
    }

    /**
     * Builds a parameter with one string input level "key" bound to the property client.key and
     * one string output level "value". Each row is a String array, and the parameter's id is
     * returned.
     */
    int createParameter(String code, String profile, List<String[]> rows) {
        ParameterDto param = new ParameterDto();
        param.setCode(code);
        param.setLabel(code);
        param.setProfileCode(profile);
        InputLevelDto in = new InputLevelDto();
        in.setCode("key");
        in.setLabel("key");
        in.setType("string");
        in.setProperty("client.key");
        param.addInputLevel(in);
        OutputLevelDto out = new OutputLevelDto();
        out.setCode("value");
        out.setLabel("value");
        out.setType("string");
        param.addOutputLevel(out);
        int pid = parameterManager.createParameter(param, profile).getId();
        // Rows are added only when there are any, so an empty list leaves the parameter with an
        // empty data sheet.
        if (!rows.isEmpty()) {
            mpCrudService.addRows(pid, rows);
        }
        return pid;
    }

    /**
     * Fails when no work session is open, i.e. when nothing was created since the last publish;
     * publishes with a fixed comment.
     */
    void publish() {
        var session = workSessionService.getWorkSession(false);
        assertThat(session).isNotNull();
        mppFacade.publishWorkSession(session.getId(), "snapshot job test");
    }

    /** Published heads reach the caches through the parameter and function watchers. */
    void awaitHeads(List<String> parameterCodes, List<String> functionCodes) {
        // Retries both assertions for up to 30 s. `containsAll` allows other heads too, and an
        // empty list passes at once.
        Awaitility.await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> {
            assertThat(parameters.getAll(true, false)).extracting(ParameterDto::getCode).containsAll(parameterCodes);
            assertThat(functions.getAll(true, false)).extracting(FunctionDto::getCode).containsAll(functionCodes);
        });
    }

    /**
     * Reads the heads once without waiting; callers that need to wait wrap it in Awaitility.
     */
    boolean functionHeadExists(String code) {
        return functions.getAll(true, false).anyMatch(f -> f.getCode().equals(code));
    }

    /** Exports the given elements of one profile whose codes begin with the prefix; returns the zip. */
    Path export(String profile, String prefix, SnapshotElement... elements) throws Exception {
        SnapshotConfiguration configuration = new SnapshotConfiguration();
        // Each element gets a profile filter only where that filter is applicable and a
        // code-prefix filter only where it applies.
        for (SnapshotElement element : elements) {
            ElementConfiguration c = new ElementConfiguration();
            ProfileFilter profileFilter = new ProfileFilter(Set.of(profile));
            if (profileFilter.applicableTo(element)) {
                c.addSingleConfigurationItem(profileFilter);
            }
            if (StartWithCodeFilter.appliesTo(element)) {
                c.addSingleConfigurationItem(new StartWithCodeFilter(Set.of(prefix)));
            }
            configuration.addConfiguration(element, c);
        }
        SnapshotExportResult exported = snapshotFacade.exportSnapshot(configuration,
                SecurityContextHolder.getContext(), profile, JobStopper.working()).get();
        // The export must succeed with the expected message, and the message is shown if it does
        // not.
        assertThat(exported.isSuccessful()).as(exported.getMessage()).isTrue();
        assertThat(exported.getMessage()).isEqualTo("The snapshot was exported");
        return exported.getSnapshotZipPath();
    }

    /**
     * Copies the zip, replacing one code token by another (also upper-cased) in entry names and
     * contents, so that the snapshot can be imported where none of its elements exist yet.
     */
    static Path retoken(Path zip, String from, String to) throws IOException {
        // The copy sits next to the original, named for example "retoken-snpd-<original name>".
        Path target = zip.resolveSibling("retoken-" + to + "-" + zip.getFileName());
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
            // Reads entries until `getNextEntry` returns null; each entry is renamed, and
            // directories get no content.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(swap(e.getName(), from, to)));
                if (!e.isDirectory()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Reads only the current entry, up to its end.
                    in.transferTo(bytes);
                    // Every entry's content is decoded and re-encoded as UTF-8 text.
                    out.write(swap(bytes.toString(StandardCharsets.UTF_8), from, to).getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return target;
    }

    /**
     * Plain replacement, not a regex, first of the token and then of its upper-case form: with
     * "snpc" to "snpd", "snpcFun" becomes "snpdFun" and "SNPCPROF" becomes "SNPDPROF".
     */
    private static String swap(String s, String from, String to) {
        return s.replace(from, to).replace(from.toUpperCase(), to.toUpperCase());
    }
}
