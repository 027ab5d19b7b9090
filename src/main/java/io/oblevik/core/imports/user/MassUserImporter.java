/*
 * Imports users from an .xlsx sheet. The first sheet is checked for an accepted sheet name and a
 * login header. Every following row is then read as seven text cells, turned into a SystemUser and
 * handed to a UsersImportChain. Failures are caught per row, counted and recorded as error
 * statuses, so one bad row does not stop the rest. After the sheet is processed, the chain's
 * statuses and a summary of row, error, rejected, new, modified and unchanged counts are added to
 * importStatus.
 */
package io.oblevik.core.imports.user;

import io.oblevik.common.security.SystemRoleManagementService;
import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.imports.AbstractImporter;
import io.oblevik.core.imports.AbstractMassImporter;
import io.oblevik.core.imports.ImportResultHandler;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.core.superpack.imports.MassImporter;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.exception.ImportException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@Slf4j
public class MassUserImporter extends AbstractMassImporter implements MassImporter {

    private final UserManagementService userService;

    private ProgressListener progressListener;
    private SystemRoleManagementService roleService;
    /**
     * Count of data rows below the header, set in isIncorrectFileFormat and sent to the progress
     * listener by updateImportStatus.
     */
    private int total;
    /**
     * Built once per importer from the user service; collectImportStatuses reads its statuses and
     * its rejected, new, modified and unchanged counts.
     */
    private final UsersImportChain importChain;
    /**
     * Incremented once per failing row, either on a parse error in importUser or on a chain error
     * in tryImportUser, and never reset.
     */
    private int errorsCount = 0;
    /**
     * Counts every row after the header that importUser reads, including rows that later fail; it
     * is never reset.
     */
    private int rowsCount = 0;

    public MassUserImporter(String uploadedFilename, UserManagementService userService, SystemRoleManagementService roleService, ImportResultHandler importResultHandler) {
        super(uploadedFilename, importResultHandler, AbstractImporter.ValidationLevel.GLOBAL);
        this.roleService = roleService;
        this.userService = userService;
        this.importChain = new UsersImportChain(userService);
    }

    /**
     * Returns true with one VALIDATION/ERROR status on a read failure, an empty sheet or a bad
     * header. Otherwise it counts the rows after the header into total and returns false.
     */
    protected boolean isIncorrectFileFormat(final InputStream stream, String filename) {
        Workbook wb;
        try {
            wb = new XSSFWorkbook(stream);
            DataFormatter formatter = new DataFormatter();
            Sheet sheet = wb.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();
            // An empty sheet has no header row.
            Row row = rowIterator.hasNext() ? rowIterator.next() : null;
            wb.close();
            if (row == null || invalidFormat(formatter, sheet, row)) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.incorrectFileFormat"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
                return true;
            }
            total = 0;
            while (rowIterator.hasNext()) {
                total++;
                rowIterator.next();
            }
            return false;
        } catch (IOException e) {
            log.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.fileError"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            return true;
        }
    }

    /**
     * The zip entry is not read: importData opens the file named by fileName from disk.
     */
    @Override
    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
        importData(fileName);
    }

    /**
     * The summary is added only after importData(stream) returns, so an IOException while reading
     * the workbook skips it.
     */
    @Override
    protected void importData(String fileName) throws IOException {
        try (FileInputStream stream = new FileInputStream(fileName)) {
            importData(stream);
            collectImportStatuses();
        }
    }

    /**
     * rowsCount and errorsCount come from this importer, while the rejected, new, modified and
     * unchanged counts come from the chain.
     */
    private void collectImportStatuses() {
        importStatus.addAll(importChain.getAllStatuses());
        int totalRejected = importChain.getRejectedCount();
        int totalErrors = errorsCount;
        ImportStatus.FileImportStatus summary = new ImportStatus.FileImportStatus(Messages.message("settings.users.export.usersSheet"),
                Messages.message("settings.users.import.summary", rowsCount, totalErrors, totalRejected, importChain.getNewUsersCount(), importChain.getModifiedUsersCount(), importChain.getUnchangedUsersCount()),
                true, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.INFO);
        importStatus.addFileStatus(summary);
    }

    /**
     * The listener always receives total, the data-row count found during validation, as the
     * count; totalCount is not used.
     */
    @Override
    public void updateImportStatus(String fileName, int totalCount) {
        if (progressListener != null)
            progressListener.nextFile(fileName, total);
    }

    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename), activeFile, howManyEntries));
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {

    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    public String getObjectHeader() {
        return "settings.users.import.object.header";
    }

    private boolean invalidFormat(DataFormatter formatter, Sheet sheet, Row row) {
        return !Messages.multiMessage("settings.users.export.usersSheet").contains(sheet.getSheetName()) ||
                !Messages.multiMessage("settings.users.export.columns.login").contains(formatter.formatCellValue(row.getCell(0)));
    }

    /**
     * The first row is skipped as the header. importUser advances the iterator itself, so each
     * loop pass consumes exactly one row.
     */
    private void importData(InputStream stream) throws IOException {
        try (Workbook wb = new XSSFWorkbook(stream)) {
            DataFormatter formatter = new DataFormatter();
            Sheet sheet = wb.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();
            rowIterator.next();
            while (rowIterator.hasNext()) {
                importUser(formatter, sheet, rowIterator);
            }
        }
    }

    /**
     * Reads exactly seven cells, indexes 0 to 6, so any columns beyond index 6 are ignored.
     */
    private void importUser(DataFormatter formatter, Sheet sheet, Iterator<Row> rowIterator) {
        Row row = null;
        SystemUser user = null;
        String[] rowToSave = null;
        try {
            row = rowIterator.next();
            rowsCount++;
            rowToSave = new String[7];
            for (int i = 0; i < rowToSave.length; i++) {
                rowToSave[i] = formatter.formatCellValue(row.getCell(i));
            }
            user = rowToUser(rowToSave);
            tryImportUser(user);
        } catch (RuntimeException e) {
            log.error("error parsing user row", e);
            errorsCount++;
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(sheet.getSheetName(), e,
                    Messages.message("settings.users.import.errorParsingRow", StringUtils.join(row, ","), e.getMessage()),
                    ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
        } finally {
            // Runs for failed rows too, so progress is reported once per row.
            updateProgressBar(user, rowToSave);
        }
    }

    /**
     * Chain failures are caught here, so importUser's catch sees only parsing errors and a row
     * never adds to errorsCount twice.
     */
    private void tryImportUser(SystemUser user) {
        try {
            importChain.processNext(user);
        } catch (RuntimeException e) {
            log.error("error validating user " + user, e);
            errorsCount++;
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.users.export.usersSheet"), e,
                    Messages.message("settings.users.import.errorImportingUser", user),
                    ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
        }
    }

    /**
     * Picks the progress label from the parsed login, else the first raw cell, else the
     * sheet-title message. Any exception is only logged, so progress reporting cannot fail a row.
     */
    private void updateProgressBar(SystemUser user, String[] rowToSave) {
        try {
            String login;
            if (user != null && user.getLogin() != null) {
                login = user.getLogin();
            } else {
                if (rowToSave != null && rowToSave[0] != null) {
                    login = rowToSave[0];
                } else {
                    login = Messages.message("settings.users.export.usersSheet");
                }
            }

            updateImportStatus(login, 1);
        } catch (RuntimeException e) {
            log.error("error updating progress bar", e);
        }
    }

    /**
     * The column order is fixed: login, first name, last name, email, password, status, roles.
     * UserStatus.valueOf needs the exact enum constant name and throws IllegalArgumentException
     * otherwise.
     */
    private SystemUser rowToUser(String[] row) {
        SystemUser user = new SystemUser();
        user.setLogin(row[0]);
        user.setFirstName(row[1]);
        user.setLastName(row[2]);
        user.setEmail(row[3]);
        user.setPassword(parsePassword(row[4]));
        user.setStatus(UserStatus.valueOf(row[5]));
        user.setRoles(parseRoles(row[6]));
        return user;
    }

    /**
     * A value wrapped in braces is taken as already hashed and stored without them, so "{abc}"
     * becomes "abc". Any other value, including an empty one, is encoded by the user service.
     */
    private String parsePassword(String value) {
        if (isPasswordHashed(value)) {
            return value.substring(1, value.length() - 1);
        }
        return userService.passwordEncode(value);
    }

    private boolean isPasswordHashed(String value) {
        return value.startsWith("{") && value.endsWith("}");
    }

    /**
     * Splits on commas, skips blank entries and trims the rest, so " ADMIN, ,USER" yields ADMIN
     * and USER. An empty cell gives an empty set, and an unknown code throws ImportException,
     * which fails the whole row.
     */
    private Set<SystemRole> parseRoles(String value) {
        Set<SystemRole> roles = new HashSet<>();
        for (String roleCode : value.split(",")) {
            if (!StringUtils.isBlank(roleCode)) {
                roleCode = StringUtils.trimToEmpty(roleCode);
                SystemRole role = roleService.getRoleByCode(roleCode);
                if (role == null) {
                    log.warn("Role not found: {}", roleCode);
                    throw new ImportException(Messages.message("settings.users.import.roleNotFound", roleCode));
                }
                roles.add(role);
            }
        }
        return roles;
    }

}
