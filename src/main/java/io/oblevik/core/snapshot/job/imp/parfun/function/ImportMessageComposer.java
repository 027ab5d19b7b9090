/*
 * Collects localized messages about imported function files into one newline-separated text, which
 * toString returns. Each public add method resolves a message key through Messages.message,
 * filling in the file path and any extra arguments. Every message then goes through addMessage,
 * which drops blank text and puts the separator only between entries. addReadSaveMessage merges a
 * reading result and an optional saving result into one or more lines, falling back to
 * status-based text when a result carries no message of its own. One instance keeps adding across
 * calls, so lines appear in the order the methods are called.
 */
package io.oblevik.core.snapshot.job.imp.parfun.function;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.mp.service.function.FunctionImplementationFilesUtil;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

import static io.oblevik.core.imports.GeneralImportStatus.OK;

public class ImportMessageComposer {

    public static final String MESSAGE_SEPARATOR = "\n";
    /**
     * Computed once when the class loads and passed as the third argument of the invalid-extension
     * message, after the file and the rejected extension.
     */
    private static final String VALID_EXTENSION_LIST = FunctionImplementationFilesUtil.getSupportedExtensionsFormatted();

    /**
     * Holds every message added so far; it is only appended to and is never cleared.
     */
    private StringBuilder messageBuilder = new StringBuilder();

    @Override
    public String toString() {
        return messageBuilder.toString();
    }

    public void addInvalidExtensionMessage(String extension, Path file) {
        addResourceMessage("parametrization.functions.import.file.skip.invalidExtension", file, extension, VALID_EXTENSION_LIST);
    }

    public void addUnprocessedFileMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.skip.alreadyImported", file);
    }

    public void addNoFileWithCorrectExtensionMessage() {
        addResourceMessage("parametrization.functions.import.file.noCorrectExtension");
    }

    public void addFileReadingErrorMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.reading.exception", file);
    }

    public void addInvalidFunctionAttrCommentMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.invalid", file);
    }

    public void addMissingFunctionArgumentsMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.noArguments", file);
    }

    public void addMissingFunctionCategoriesMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.noCategories", file);
    }

    public void addMissingFunctionAttrCommentMessage(Path file) {
        addResourceMessage("parametrization.functions.import.file.error.attrComment.missing", file);
    }

    /**
     * Adds a reading line and then, depending on both statuses, a saving line and a success
     * summary. A reading result with status OK adds its own message, which may be blank and so add
     * nothing; any other reading status adds the verbose form.
     */
    public void addReadSaveMessage(@NotNull FunctionReadingResult readingResult, FunctionImportResult savingResult) {
        Path file = readingResult.getSourcePath();
        GeneralImportStatus readingStatus = readingResult.getStatus();
        // Read before anything is appended for this file, so it reflects only messages from
        // earlier calls.
        final boolean hasEarlierMessages = messageBuilder.length() > 0;

        if (readingStatus == OK) {
            addMessage(readingResult.getMessage());
        } else
            addVerboseReadingMessage(readingResult);

        // A null savingResult leaves both the status and the message null, so the first branch
        // below cannot match.
        GeneralImportStatus savingStatus = savingResult == null ? null : savingResult.getImportStatus();
        final String savingMessage = savingResult == null ? null : savingResult.getMessage();
        // Reading OK with saving OK adds the raw saving message. Otherwise a verbose saving line
        // is added when reading is OK or WARNING, or when a saving result exists. For example,
        // reading ERROR with a null saving result adds no saving line, while reading WARNING with
        // a null saving result adds the saving.error text.
        if (readingStatus == OK && savingStatus == OK)
            addMessage(savingMessage);
        else if(readingStatus == OK || readingStatus == GeneralImportStatus.WARNING || savingResult != null)
            addMessage(getVerboseMessage(savingResult, file));

        // The success line is added only when the composer already held text, so a first file that
        // reads and saves OK into an empty composer gets no success line.
        if (readingStatus == OK && savingStatus == OK && hasEarlierMessages)
            addResourceMessage("parametrization.functions.import.file.success", file);
    }

    void addVerboseReadingMessage(@NotNull FunctionReadingResult readingResult) {
        addMessage(getVerboseMessage(readingResult));
    }

    /**
     * A non-blank message on the result wins. Otherwise the status picks a reading key with the
     * file as argument, and any status other than the four handled ones throws
     * IllegalStateException.
     */
    private String getVerboseMessage(@NotNull FunctionReadingResult readingResult) {
        final String message = readingResult.getMessage();
        final Path file = readingResult.getSourcePath();
        if(!StringUtils.isBlank(message))
            return message;

        return switch (readingResult.getStatus()) {
            case OK -> Messages.message("parametrization.functions.import.file.reading.success", file);
            case WARNING -> Messages.message("parametrization.functions.import.file.reading.warning", file);
            case SKIP -> Messages.message("parametrization.functions.import.file.reading.skip", file);
            case ERROR -> Messages.message("parametrization.functions.import.file.reading.error", file);
            default ->
                    throw new IllegalStateException("Unknown GeneralImportStatus: " + readingResult.getStatus());
        };
    }

    /**
     * A null saving result is reported as a saving error for the file. A non-blank message is used
     * as it is; otherwise the status picks the matching saving key, as for reading.
     */
    private String getVerboseMessage(FunctionImportResult savingResult, @NotNull Path file) {
        if(savingResult == null)
            return Messages.message("parametrization.functions.import.saving.error", file);
        if(!StringUtils.isBlank(savingResult.getMessage()))
            return savingResult.getMessage();
        return switch (savingResult.getImportStatus()) {
            case OK -> Messages.message("parametrization.functions.import.saving.success", file);
            case WARNING -> Messages.message("parametrization.functions.import.saving.warning", file);
            case SKIP -> Messages.message("parametrization.functions.import.saving.skip", file);
            case ERROR -> Messages.message("parametrization.functions.import.saving.error", file);
            default ->
                    throw new IllegalStateException("Unknown GeneralImportStatus: " + savingResult.getImportStatus());
        };
    }

    /**
     * A null key adds nothing; the parameters go straight into Messages.message as its varargs.
     */
    private void addResourceMessage(String key, Object... parameters) {
        if (key != null)
            addMessage(Messages.message(key, parameters));
    }

    /**
     * Blank or null text is skipped, and the separator goes only before a second or later entry.
     * For example, adding "a", then "", then "b" yields "a\nb", with no leading or trailing
     * newline.
     */
    void addMessage(String message) {
        if(!StringUtils.isBlank(message)) {
            if(messageBuilder.length() > 0)
                messageBuilder.append(MESSAGE_SEPARATOR);
            messageBuilder.append(message);
        }
    }

}
