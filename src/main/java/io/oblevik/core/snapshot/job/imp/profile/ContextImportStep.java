/*
 * Imports a profile's context definition file: the file's bytes are decoded as UTF-8 text, parsed
 * into a BundleDef, turned into an action queue by the sandbox importer and saved. Every outcome
 * is reported as a ContextImportResult for the given profile code rather than thrown. An empty
 * file gives SKIP, a clean run gives OK, and any exception while reading, parsing, preparing or
 * saving gives ERROR with the exception's message.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.profile.ContextImportResult;
import io.oblevik.core.mp.service.sxtd.importer.ContextActionQueue;
import io.oblevik.core.mp.service.sxtd.importer.SandboxImporter;
import io.oblevik.runtime.config.DefinitionParser;
import io.oblevik.runtime.config.DefinitionPrinter;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;
import io.oblevik.runtime.model.def.BundleDef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class ContextImportStep {

	private final SandboxImporter sandboxImporter;
	private final SnapshotFileHelper snapshotFileHelper;

	/**
	 * Public entry point; it only logs and delegates, so callers always get a result object and
	 * never an exception from the import itself.
	 */
	public ContextImportResult save(Path contextFilePath, String profileCode) {
		log.debug("Starting import context for profile:{} from path:{}", profileCode, contextFilePath);
		return tryToImportContext(contextFilePath, profileCode);
	}

	private ContextImportResult tryToImportContext(Path contextFilePath, String profileCode) {
		try {
			String def = getText(contextFilePath);
			// A zero-length file decodes to an empty string, so an empty context file counts as
			// "no context" and is reported as SKIP without being parsed.
			if (def.isEmpty()) {
				log.debug("Profile:{} doesn't have context", profileCode);
				return new ContextImportResult(GeneralImportStatus.SKIP, profileCode,
						Messages.message("snapshot.import.profile.noContext", profileCode));
			}
			var importResult = importContext(def, profileCode);
			log.debug("Context import ended with result:{}", importResult);
			return importResult;
		} catch (Exception e) {
			log.error("", e);
			return new ContextImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
		}
	}

	private ContextImportResult importContext(String def, String profileCode) {
		try {
			BundleDef bundleDef = new DefinitionParser(def).parse();
			if (log.isDebugEnabled())
				log.debug("importing context from def file: {}", DefinitionPrinter.standardPrinter(bundleDef).print());
			// The queue is built for this profile code; saving is only attempted when it holds
			// actions, yet the result is OK either way.
			ContextActionQueue contextActionQueue = sandboxImporter.prepare(bundleDef, profileCode);
			if (contextActionQueue.hasActions()) {
				sandboxImporter.save(contextActionQueue);
			}
			return new ContextImportResult(GeneralImportStatus.OK, profileCode);
		} catch (Exception e) {
			log.error("", e);
			return new ContextImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
		}
	}

	private String getText(Path contextFilePath) throws IOException {
		var bytes = snapshotFileHelper.readAllBytes(contextFilePath);
		// The file is always decoded as UTF-8, whatever the platform default charset is.
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
