/*
 * Writes every user to a workbook with UsersExcelExporter and checks the Users sheet: a header
 * row, then one row per user in list order, including login, e-mail, the password in braces,
 * status and role. A listener records the names reported as progress.
 */
package io.oblevik.jobs.exports;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.exports.user.UsersExcelExporter;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.jobs.imports.ExcelJobSupport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

/**
 * E3: the users written to a workbook, one row each after the header.
 */
class UsersExcelExportJobTest extends ExcelJobSupport {

    @Test
    void writesEveryUserWithStatusRolesAndBracedPassword() throws Exception {
        signIn("exp-admin", null);
        signInPlainUser("exp-plain", null);
        // Both sign-ins create their users first, so the list holds at least exp-admin and
        // exp-plain.
        List<SystemUser> users = userManagementService.getUsers();
        List<String> progress = new ArrayList<>();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both listener overloads record the name, so whichever one the exporter calls, each user
        // shows up in progress.
        new UsersExcelExporter().export(out, users, new ProgressListener() {
            public void nextFile(String name) { progress.add(name); }
            public void nextFile(String name, int percentage) { progress.add(name); }
        });

        Sheet sheet = read(out.toByteArray()).getSheetAt(0);
        assertThat(sheet.getSheetName()).isEqualTo("Users");
        assertThat(text(sheet, 0, 0)).isEqualTo("Login");
        // The last row index equals the user count because row 0 is the header; for 3 users, rows
        // 1 to 3.
        assertThat(sheet.getLastRowNum()).isEqualTo(users.size());
        // Data rows follow the list order, so a user at list index 2 sits in sheet row 3.
        int row = 1 + users.stream().map(SystemUser::getLogin).toList().indexOf("exp-plain");
        SystemUser plain = users.get(row - 1);
        assertThat(text(sheet, row, 0)).isEqualTo("exp-plain");
        assertThat(text(sheet, row, 3)).isEqualTo("exp-plain@example.org");
        // The stored hash already starts with {bcrypt}, so wrapping it in braces gives a cell that
        // starts with {{bcrypt}.
        assertThat(text(sheet, row, 4)).isEqualTo("{" + plain.getPassword() + "}").startsWith("{{bcrypt}");
        assertThat(text(sheet, row, 5)).isEqualTo("ACTIVE");
        assertThat(text(sheet, row, 6)).isEqualTo("USER");
        assertThat(progress).contains("exp-admin", "exp-plain");
    }
}
