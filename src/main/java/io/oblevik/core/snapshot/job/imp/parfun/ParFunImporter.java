/*
 * Imports parameter and function snapshot elements from a folder tree by walking it with a chain
 * of FolderState objects. Their transitions encode the layout: global folder, profiles, regions,
 * versions and nested element folders. Their pre- and post-visit hooks keep the current profile,
 * region, version and code segments in shared fields. importElements walks the tree several times:
 * a scan pass that only records each element's location so SnapshotElementLocationValidator can
 * flag colliding codes, a pass for elements whose .def path is listed in the priorities file, a
 * pass for all others (optionally deferred to a thread pool), and finally the imports the element
 * importer asked to postpone. Files sharing a base name in one folder form one element keyed by
 * extension, and every outcome, collision errors included, is appended to importResults.
 */
package io.oblevik.core.snapshot.job.imp.parfun;

import com.google.common.collect.HashMultimap;

import io.oblevik.common.utils.functional.Doable;
import io.oblevik.core.SecurityHelper;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.mp.service.DictionaryService;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;
import io.oblevik.core.snapshot.model.ParamOrFuncPrioritiesModel;
import io.oblevik.core.snapshot.util.JsonFileUtil;
import io.oblevik.core.utils.ExecutorUtil;
import io.oblevik.core.utils.files.FolderState;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.engine.util.Printer;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.security.core.context.SecurityContext;

import static java.nio.file.FileVisitResult.CONTINUE;

@Slf4j
public class ParFunImporter<T extends ImportResult> {

    /**
     * Extension of the file whose path string decides whether an element counts as prioritized.
     */
    private static final String DEF_EXTENSION = "def";
    /**
     * Number of worker threads used for deferred imports when parallel is true.
     */
    private static final int PARALLEL_LEVEL = 4;

    /**
     * Performs each element import and decides postponement; each result it returns goes through
     * addResult.
     */
    private ParFunElementImporter<T> importer;

    /**
     * Set to null on entering the global folder and to the folder name on entering a profile
     * folder; leaving a profile does not clear it, the next global or profile folder overwrites
     * it.
     */
    private String profile; //current profile, null means global folder

    /**
     * Profile code handed to every importer call and stored in deferred items; distinct from
     * profile, which tracks the folder being walked.
     */
    private String currentProfileCode;

    /**
     * Set on entering a region folder and cleared, with version, on leaving the regions folder or
     * a profile folder, so element folders of a profile outside its regions folder are treated as
     * profile-only.
     */
    private String region; //current region

    private String version; //current version

    /**
     * Stack of element folder names from the global, profile or version folder down to the current
     * folder; joined with dots they prefix the codes of files found there.
     */
    private Deque<String> elementCodeSegments; //current element code segments

    /**
     * Null until importElements runs; collision errors are added first, then import results in the
     * order they finish.
     */
    private List<T> importResults;

    /**
     * Imports the element importer asked to delay; run one by one after every other pass, and
     * profile-only ones carry region info holding only the profile code.
     */
    private Collection<ParFunImportDto> postponedImports;

    private Path rootPath;

    /**
     * True during the priorities pass: only listed elements are imported and none is deferred to
     * the pool.
     */
    private boolean prioritiesMode;

    /**
     * .def paths read from the priorities model, compared with the string form of each element's
     * .def path; empty when the file cannot be read.
     */
    private Set<String> prioritizedPaths;

    /**
     * May be null, in which case no dictionaries are attached after priority imports.
     */
    private DictionaryService dictionaryService;

    /**
     * Default and profile-only imports collected during the remaining pass when parallel is true,
     * run on the pool afterwards.
     */
    private final List<Item> deferredItems = new ArrayList<>();

    /**
     * May be null; installed on each worker thread before a deferred import.
     */
    private final SecurityContext securityContext;

    //first stage of import - only detect all snapshot file locations
    private boolean scanOnly;

    /**
     * Each element found in the scan pass; fed to the validator and passed to every importer call.
     */
    private final List<ElementData> allElements = new ArrayList<>();

    private SnapshotElementLocationValidator locationValidator = new SnapshotElementLocationValidator();

    /**
     * Codes reported by the validator; elements with these codes are skipped in every import pass.
     */
    private final Set<String> collidingCodes = new HashSet<>();

    /**
     * One deferred import: a non-null profileOnlyCode marks a profile-only element, otherwise a
     * null regionInfo means a global element.
     */
    record Item(String code,
                ParFunRegionInfoModel regionInfo,
                Map<String, Path> filesByExtension,
                String profile,
                String profileOnlyCode) {

        Item(String code,
             ParFunRegionInfoModel regionInfo,
             Map<String, Path> filesByExtension,
             String profile) {
            this(code, regionInfo, filesByExtension, profile, null);
        }
    }

    /**
     * When true, the remaining pass defers default and profile-only imports to the pool instead of
     * running them on the walking thread.
     */
    final boolean parallel;

    /**
     * Start state of every walk; the root holds only the global and profiles folders, and each
     * setupFileWalk call replaces its transitions.
     */
    private final FolderState rootDir = new FolderWithoutFilesState();

    /**
     * Sequential import with no dictionary service and no security context.
     */
    public ParFunImporter(ParFunElementImporter<T> importer, String currentProfileCode,
                          Path rootPath) {
        this(importer, currentProfileCode, rootPath, null, null);
    }

    public ParFunImporter(ParFunElementImporter<T> importer, String currentProfileCode,
                          Path rootPath,
                          DictionaryService dictionaryService,
                          SecurityContext securityContext) {
        this(importer, currentProfileCode, rootPath, dictionaryService, securityContext, false);
    }

    public ParFunImporter(ParFunElementImporter<T> importer, String currentProfileCode,
                          Path rootPath,
                          DictionaryService dictionaryService,
                          SecurityContext securityContext,
                          boolean parallel) {
        this.importer = importer;
        this.currentProfileCode = currentProfileCode;
        this.rootPath = rootPath;
        this.dictionaryService = dictionaryService;
        this.securityContext = securityContext;
        this.parallel = parallel;
    }


    /**
     * The pass order matters: the scan must come first so collidingCodes is filled before any
     * import, and prioritized elements are imported, with their dictionaries added, before any
     * other element. Results are read afterwards with getImportResults.
     */
    public void importElements() throws IOException {

        postponedImports = new ArrayList<>();
        // Created before the scan because reportAndCollectCollisions already adds error results.
        importResults = new ArrayList<>();
        elementCodeSegments = new ArrayDeque<>();

        prioritizedPaths = getPrioritizedPaths();

        log.info("import phase 0 - collecting basic information");
        // this pass is needed to prevent imports with conflicting locations
        scanOnly = true;
        setupFileWalk();
        walkFileTree();
        reportAndCollectCollisions();

        log.info("import phase 1 - priority files: {}", prioritizedPaths);

        // this is the first actual import pass, in which elements from priorities.json are imported
        scanOnly = false;
        // The priorities pass and the remaining pass share the states built here.
        setupFileWalk();
        walkPrioritizedFiles();

        log.info("import phase 2 - parallel: {}", parallel);
        // this is the second pass, in which all element not listed in priorities.json are imported
        walkRemainingFiles();
        // Deferred items exist only in parallel mode and are all imported before any postponed
        // import starts.
        if (parallel && !deferredItems.isEmpty()) {
            log.info("deferred items={}", Printer.print(deferredItems, "deferredItems"));
            importDeferredItems();
        }

        log.info("import phase 3 - postponed items: {}", Printer.print(postponedImports, "postponed"));

        //finally import all postponed elements
        postponedImports.forEach(this::importImmediately);

    }

    /**
     * Package-private hook to replace the validator before importElements runs.
     */
    void setLocationValidator(SnapshotElementLocationValidator locationValidator) {
        this.locationValidator = locationValidator;
    }

    /**
     * Each collision marks its code as colliding and adds one error result, so a code reported
     * under both collision kinds gets two results.
     */
    private void reportAndCollectCollisions() {
        List<ElementCollision> collisions = locationValidator.validate(allElements);
        collisions.forEach(collision -> {
            log.error("snapshot validation error for element '{}': {} {}", collision.code(), collision.type(), collision.details());
            collidingCodes.add(collision.code());
            addResult(importer.createCollisionErrorResult(collision));
        });
    }

    /**
     * Each deferred item is submitted to a fixed pool, wrapped so the worker runs with
     * securityContext, and the futures are awaited in submission order. The first failure or
     * interrupt is rethrown as a RuntimeException, and the pool is shut down in every case.
     */
    private void importDeferredItems() {
        ExecutorService executorService = Executors.newFixedThreadPool(PARALLEL_LEVEL);
        List<Future<?>> tasks = new ArrayList<>();
        deferredItems.forEach(item -> {
            tasks.add(executorService.submit(() -> doInSecurityContext(securityContext, () -> this.importImmediately(item))));
        });
        try {
            for (Future<?> future : tasks) {
                future.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        } finally {
            ExecutorUtil.shutDown(executorService);
        }
    }

    /**
     * Installs the context only when one is given but always resets afterwards, so the worker's
     * context is reset even when the task throws.
     */
    private void doInSecurityContext(SecurityContext securityContext, Runnable task) {
        try {
            if (securityContext != null) {
                SecurityHelper.setSecurityContext(securityContext);
            }
            task.run();
        } finally {
            SecurityHelper.resetSecurityContext();
        }
    }

    /**
     * With no priorities read, this pass does not walk at all.
     */
    private void walkPrioritizedFiles() throws IOException {
        if (prioritizedPaths.isEmpty()) {
            return;
        }
        prioritiesMode = true;
        walkFileTree();
    }

    private void walkRemainingFiles() throws IOException {
        prioritiesMode = false;
        walkFileTree();
    }

    /**
     * A new visitor is made on every walk, always starting from rootDir; the states wired in
     * setupFileWalk decide what each folder means.
     */
    private void walkFileTree() throws IOException {
        ParFunFileVisitor visitor = new ParFunFileVisitor(rootDir, rootPath);
        Files.walkFileTree(rootPath, visitor);
    }

    private Set<String> getPrioritizedPaths() {
        Optional<ParamOrFuncPrioritiesModel> prioritiesModel = getPrioritiesModel();
        return prioritiesModel.map(ParamOrFuncPrioritiesModel::getPriorities)
            .orElse(Collections.emptySet());
    }

    private Optional<ParamOrFuncPrioritiesModel> getPrioritiesModel() {
        try {
            Path priorities = rootPath.resolve(SnapshotPath.PRIORITIES.getPath());
            return JsonFileUtil.readFile(ParamOrFuncPrioritiesModel.class, priorities);
        } catch (IOException e) {
            // Any IOException, including a missing file, ends in no priorities and a skipped
            // priorities pass.
            log.debug(SnapshotPath.PRIORITIES.getPath() + "file not found.");
        }
        return Optional.empty();
    }

    /**
     * Builds fresh states and wires them: root to global or profiles; global to element; profiles
     * to profile; profile to regions, to element, or to nothing for names starting with @; regions
     * to region to version to element; element to element. Example: profile folder blue, its
     * regions folder, region DE, version v1 and element folder a holding x.def and x.json yield
     * code a.x with region info (blue, DE, v1).
     */
    private void setupFileWalk() {
        // ================== global/ ==================

        FolderState globalDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                //we are at global - profile is null
                profile = null;
                return super.preVisit(path);
            }
        };

        // ================== profiles/ ==================

        FolderState profilesDir = new FolderWithoutFilesState();

        // ================== profile 'blue' ==================

        FolderState currentProfileDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                return executeIfResultIsContinue(super.preVisit(path), () -> {
                    profile = PathUtils.getLastElement(path);
                });
            }

            @Override
            protected FileVisitResult postVisit(Path path) {
                // Leaving a profile clears region and version so the next profile starts without
                // them.
                region = null;
                version = null;
                return super.postVisit(path);
            }
        };

        // ================== regions/ ==================

        FolderState regionsDir = new FolderWithoutFilesState() {
            @Override
            protected FileVisitResult postVisit(Path path) {
                // Once the regions folder is left, element folders later in the same profile are
                // profile-only.
                region = null;
                version = null;
                return super.postVisit(path);
            }
        };

        // ================== region 'DE' ==================

        FolderState currentRegionDir = new FolderWithoutFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                return executeIfResultIsContinue(super.preVisit(path), () -> {
                    region = PathUtils.getLastElement(path);
                });
            }
        };

        // ================== all versions ==================

        FolderState currentVersionDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                return executeIfResultIsContinue(super.preVisit(path), () -> {
                    version = PathUtils.getLastElement(path);
                });
            }
        };

        // ================== @folder (FUNCTION/PARAMETER) ==================

        FolderState elementDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                // The segment is pushed only when the folder is entered, so a skipped folder adds
                // no code segment.
                return executeIfResultIsContinue(super.preVisit(path), () -> {
                    elementCodeSegments.addLast(PathUtils.getLastElement(path));
                });
            }

            @Override
            protected FileVisitResult postVisit(Path path) {
                // The pop comes after super.postVisit so this folder's files are named with its
                // own segment still on the stack.
                FileVisitResult result = super.postVisit(path);
                elementCodeSegments.removeLast();
                return result;
            }
        };

        // ================== state transitions assembly ==================

        Function<Path, FolderState> returnElementDir = dir -> elementDir;

        // At the root only the global and profiles folder names map to states.
        rootDir.setStateChangeFunction(FolderState.createAccept2NamesMapper(
            SnapshotPath.GLOBAL.getPath(), globalDir,
            SnapshotPath.PROFILES.getPath(), profilesDir));
        globalDir.setStateChangeFunction(returnElementDir);
        profilesDir.setStateChangeFunction(dir -> currentProfileDir);
        currentProfileDir.setStateChangeFunction(dir ->
            resolveProfileSubdir(PathUtils.getLastElement(dir), regionsDir, elementDir));
        regionsDir.setStateChangeFunction(dir -> currentRegionDir);
        currentRegionDir.setStateChangeFunction(dir -> currentVersionDir);
        currentVersionDir.setStateChangeFunction(returnElementDir);
        // Element folders nest to any depth with this one state object, which is why
        // FolderWithFilesState keeps a stack of file lists.
        elementDir.setStateChangeFunction(returnElementDir);
    }

    /**
     * The regions folder name selects regionsDir, a name starting with @ yields no state, and any
     * other name is an element folder directly inside the profile.
     */
    private FolderState resolveProfileSubdir(String name, FolderState regionsDir,
                                             FolderState elementDir) {
        if (SnapshotPath.REGIONS.getPath().equals(name)) {
            return regionsDir;
        }

        if (name.startsWith("@")) {
            //file squatting in @profile
            return null;
        }

        return elementDir;
    }

    /**
     * Runs the side effect only when the directory is entered, i.e. the result is CONTINUE.
     */
    private FileVisitResult executeIfResultIsContinue(FileVisitResult result, Doable doable) {
        if (result == CONTINUE) {
            doable.execute();
        }
        return result;
    }

    // ================== state abstractions ==================

    private class FolderWithoutFilesState extends FolderState {
        @Override
        protected FileVisitResult preVisit(Path path) {
            try {
                // accessing a file name with wrong encoding throws an exception
                path.toString();
            } catch (Exception e) {
                log.warn("Encountered Zip directory with unreadable name. Possible cause: directory name is not UTF-8 encoded. "
                        + "Skipping directory. See stack trace:", e);
                // An unreadable name skips the whole subtree, so nothing below it is scanned or
                // imported.
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult visitFile(Path path) {
            // A priorities file whose parent path ends with the params folder is passed over
            // silently; any other file here is only logged and never imported.
            if (ignorePrioritiesJsonFile(path)) {
                return CONTINUE;
            }

            log.warn("Folder '{}' should not contain any files. Skipping file '{}'", path.getParent(), path.getFileName());
            return CONTINUE;
        }

        private boolean ignorePrioritiesJsonFile(Path path) {
            return path.getParent().endsWith(SnapshotPath.PARAMS.getPath())
                && path.getFileName().endsWith(SnapshotPath.PRIORITIES.getPath());
        }

        @Override
        protected FileVisitResult postVisit(Path path) {
            return CONTINUE;
        }
    }

    /**
     * Files of a folder are gathered in a list on a stack, one list per open folder since one
     * instance serves nested folders. They become elements when the folder is left, after all its
     * subfolders.
     */
    private class FolderWithFilesState extends FolderState {
        private final Deque<List<Path>> files = new ArrayDeque<>();

        @Override
        protected FileVisitResult preVisit(Path path) {
            try {
                // accessing a file name with wrong encoding throws an exception
                path.toString();
            } catch (Exception e) {
                log.warn("Encountered Zip directory with unreadable name. Possible cause: directory name is not UTF-8 encoded. "
                        + "Skipping directory. See stack trace:", e);
                return FileVisitResult.SKIP_SUBTREE;
            }

            files.push(new ArrayList<>());
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult visitFile(Path path) {
            // Relies on preVisit having pushed a list for the enclosing folder; an empty stack
            // means the walk order broke and fails the walk.
            List<Path> filesInDir = files.peek();
            if (filesInDir == null) {
                log.error("List of files for folder '{}' is missing from stack", path.getParent());
                throw new IllegalStateException("List of files for folder is missing from stack");
            }
            filesInDir.add(path);
            return CONTINUE;
        }

        @Override
        protected FileVisitResult postVisit(Path path) {
            // Files x.def and x.json in one folder share base name x and so form one element.
            HashMultimap<String, Path> filesByName = HashMultimap.create(); //base name + Path, order not relevant, distinct
            files.pop().forEach(file -> {
                try {
                    String filename = file.toString();
                    String fileBaseName = FilenameUtils.getBaseName(filename);
                    filesByName.put(fileBaseName, file);
                } catch (IllegalArgumentException e) {
                    // accessing a file name with wrong encoding throws an exception
                    log.warn("Can't process name of file in Zip directory '{}'. Possible cause: file name is not UTF-8 encoded. Skipping file. See stack trace:", path, e);
                }
            });

            // Example: segments [a, b] give prefix a.b., turning base name x into code a.b.x;
            // files directly in the global, profile or version folder get no prefix.
            String codePrefix = elementCodeSegments.isEmpty()
                ? ""
                : String.join(".", elementCodeSegments) + ".";

            for (String baseName : filesByName.keySet()) {
                String code = codePrefix + baseName;
                Map<String, Path> filesByExtension = filesByName.get(baseName).stream().collect(Collectors.toMap(f -> FilenameUtils.getExtension(f.toString()), Function.identity()));

                // The scan pass only records the element with the current profile, region and
                // version; nothing is imported.
                if (scanOnly) {
                    allElements.add(new ElementData(code, profile, region, version, filesByExtension));
                } else {
                    Path fileByDefExtension = filesByExtension.get(DEF_EXTENSION);
                    // The priorities pass imports only listed elements and then adds their
                    // dictionary; the remaining pass imports only unlisted ones, so an element is
                    // imported in at most one of the two passes.
                    if (shouldImportAsPrioritizedElement(fileByDefExtension)) {
                        importElement(code, filesByExtension);
                        updateDictionaryAfterImport(code);
                    }
                    if (shouldImportAsRemainingElement(fileByDefExtension)) {
                        importElement(code, filesByExtension);
                    }
                }
            }

            return CONTINUE;
        }

        /**
         * An element with no .def file is looked up as null.
         */
        private boolean shouldImportAsPrioritizedElement(Path path){
            String pathString = path == null ? null : path.toString();
            return prioritiesMode && prioritizedPaths.contains(pathString);
        }

        /**
         * Looks up a dictionary by element code and hands its values to the importer; with no
         * service or no dictionary nothing happens.
         */
        private void updateDictionaryAfterImport(String code) {
            if (dictionaryService == null) {
                return;
            }
            Optional.ofNullable(dictionaryService.findDictionary(code))
                .ifPresent(dictionary -> importer.addDictionary(code, dictionary.getValues()));
        }

        private boolean shouldImportAsRemainingElement(Path path){
            String pathString = path == null ? null : path.toString();
            return !prioritiesMode && !prioritizedPaths.contains(pathString);
        }

        /**
         * Routes by location: no profile means global with null region info, a profile without
         * region means profile-only, otherwise region info (profile, region, version) is built.
         * Each branch first asks the importer whether to postpone, and a postponed profile-only
         * element carries region info with null region so importImmediately(ParFunImportDto) can
         * route it back.
         */
        private void importElement(String code, Map<String, Path> filesByExtension) {
            if (collidingCodes.contains(code)) {
                log.warn("skipping element '{}' due to snapshot validation error", code);
                return;
            }

            if (profile == null) {
                if (importer.shouldPostponeImport(code, filesByExtension)) {
                    postponedImports.add(new ParFunImportDto(code, filesByExtension));
                } else {
                    importDefaultElement(code, null, filesByExtension);
                }
            } else {
                if (region == null) {
                    if (importer.shouldPostponeImport(code, filesByExtension)) {
                        //postpone 'regular' import
                        postponedImports.add(new ParFunImportDto(code, new ParFunRegionInfoModel(profile, null, null), filesByExtension));
                    } else {
                        importProfileOnlyElement(code, profile, filesByExtension);
                    }
                } else {
                    ParFunRegionInfoModel regionInfo = new ParFunRegionInfoModel(profile, region, version);
                    if (importer.shouldPostponeImport(code, regionInfo, filesByExtension)) {
                        postponedImports.add(new ParFunImportDto(code, regionInfo, filesByExtension));
                    } else {
                        importDefaultElement(code, regionInfo, filesByExtension);
                    }
                }
            }

        }

        /**
         * Defers only in the remaining pass with parallel on, so prioritized elements are always
         * imported on the walking thread before any deferred one.
         */
        private void importDefaultElement(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
            if (parallel && !prioritiesMode) {
                deferredItems.add(new Item(code, regionInfo, filesByExtension, currentProfileCode));
            } else {
                importImmediately(code, regionInfo, filesByExtension);
            }
        }
    }

    /**
     * Non-null region info selects the region import and null the global import; direct, deferred
     * and postponed imports all end here or in importProfileOnlyElement.
     */
    private void importImmediately(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
        if (regionInfo != null) {
            addResult(importer.importRegionParamElement(code, regionInfo, filesByExtension, currentProfileCode, allElements));
        } else {
            addResult(importer.importGlobalElement(code, filesByExtension, currentProfileCode, allElements));
        }
    }

    /**
     * Uses the same deferral rule as importDefaultElement, keeping the profile code in the item's
     * profileOnlyCode.
     */
    private void importProfileOnlyElement(String code, String profileCode, Map<String, Path> filesByExtension) {
        if (parallel && !prioritiesMode) {
            deferredItems.add(new Item(code, null, filesByExtension, currentProfileCode, profileCode));
        } else {
            addResult(importer.importProfileOnlyElement(code, profileCode, filesByExtension, currentProfileCode, allElements));
        }
    }

    private void importImmediately(Item item) {
        if (item.profileOnlyCode != null) {
            addResult(importer.importProfileOnlyElement(item.code, item.profileOnlyCode, item.filesByExtension,
                currentProfileCode, allElements));
        } else {
            importImmediately(item.code, item.regionInfo, item.filesByExtension);
        }
    }

    /**
     * Region info without a region code marks a postponed profile-only element, as built in
     * importElement; any other entry goes through the region or global switch.
     */
    private void importImmediately(ParFunImportDto dto) {
        ParFunRegionInfoModel regionInfo = dto.getRegionInfo();
        if (regionInfo != null && regionInfo.getRegionCode() == null) {
            addResult(importer.importProfileOnlyElement(dto.getCode(),
                regionInfo.getProfileCode(),
                dto.getSameBaseNameByExtension(),
                currentProfileCode, allElements));
        } else {
            importImmediately(dto.getCode(), regionInfo, dto.getSameBaseNameByExtension());
        }
    }


    /**
     * Synchronized because deferred imports call it from pool threads.
     */
    private synchronized void addResult(T result) {
        importResults.add(result);
    }

    /**
     * Returns the live list, which stays null until importElements has run.
     */
    public List<T> getImportResults() {
        return importResults;
    }

}
