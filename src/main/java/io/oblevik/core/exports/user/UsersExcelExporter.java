/*
 * Writes a list of users into one Excel sheet and streams the workbook to the caller's output.
 * export fills the sheet through writeUsers and then writes the workbook even when cancellation
 * stopped the rows early, so a cancelled export still gives a partial file. Each user becomes one
 * row of seven columns in header order.
 */
package io.oblevik.core.exports.user;

import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.exports.AbstractExcelExporter;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class UsersExcelExporter extends AbstractExcelExporter {

    public static final String ROLES_SEPARATOR = ",";

    public void export(OutputStream out, List<SystemUser> users, ProgressListener progressListener) throws IOException {
        writeUsers(users, progressListener);
        workBook.write(out);
    }

    /**
     * Row 0 holds the headers and users start at row 1. The width count of 7 and the order of the
     * data cells must stay in step with the header cells.
     */
    private void writeUsers(List<SystemUser> users, ProgressListener progressListener) {
        int i;
        Sheet objectsSheet = workBook.createSheet(Messages.message("settings.users.export.usersSheet"));
        initColumnsWidth(7, objectsSheet);

        Row header = objectsSheet.createRow(0);
        i = 0;
        createHeaderCell(i++, Messages.message("settings.users.export.columns.login"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.firstName"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.lastName"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.email"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.password"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.status"), header);
        createHeaderCell(i, Messages.message("settings.users.export.columns.roles"), header);

        int rowIndex = 1;
        for (SystemUser user : users) {
            i = 0;
            Row row = objectsSheet.createRow(rowIndex++);
            createDataCell(i++, user.getLogin(), row);
            createDataCell(i++, user.getFirstName(), row);
            createDataCell(i++, user.getLastName(), row);
            createDataCell(i++, user.getEmail(), row);
            createDataCell(i++, formatHashedPassword(user.getPassword()), row);
            createDataCell(i++, user.getStatus().name(), row);
            createDataCell(i, getRoleCodes(user.getRoles()), row);
            // Cancellation is checked after the row is written, so the user being processed stays
            // in the sheet but is not reported to the progress listener.
            if (isCancelled()) {
                log.debug("users export cancelled");
                return;
            }
            progressListener.nextFile(user.getLogin());
        }
    }

    /**
     * Wraps the stored password in braces, e.g. "abc" becomes "{abc}".
     */
    private String formatHashedPassword(String password) {
        return "{" + password + "}";
    }

    /**
     * Joins the role codes in the collection's iteration order, e.g. ADMIN and USER give
     * "ADMIN,USER"; a user with no roles gets an empty string.
     */
    private String getRoleCodes(Collection<SystemRole> roles) {
        List<String> codes = new ArrayList<>();
        for (SystemRole role : roles) {
            codes.add(role.getCode());
        }
        return StringUtils.join(codes, ROLES_SEPARATOR);
    }
}
