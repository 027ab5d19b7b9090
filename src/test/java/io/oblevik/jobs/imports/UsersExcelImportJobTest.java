/*
 * Builds user sheets with a fixed seven-column header, runs MassUserImporter against the user and
 * role management services and checks both the stored users and the summary text. The status is
 * read only after processUploadedFile and handleResult have both run, and summary takes the row
 * counters from the fault text of the last status entry. One test exports existing users with
 * UsersExcelExporter and imports that file, expecting every row to count as unchanged.
 */
package io.oblevik.jobs.imports;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.exports.user.UsersExcelExporter;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.imports.user.MassUserImporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * I5: users read from the first sheet; new ones added, changed ones updated, duplicates, taken
 * emails and unknown roles rejected row by row.
 */
class UsersExcelImportJobTest extends ExcelJobSupport {

    /**
     * Roles holds a comma-separated list of role codes, as in "USER, ADMIN".
     */
    private static final String[] HEADER = {"Login", "First name", "Last name", "Email", "Password", "Status", "Roles"};

    private ImportStatus importUsers(Path file) throws Exception {
        MassUserImporter importer = new MassUserImporter(file.toString(), userManagementService, roleManagementService, null);
        importer.processUploadedFile();
        importer.handleResult();
        return importer.getImportStatus();
    }

    /**
     * The last entry carries the summary counters; an empty status list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static String summary(ImportStatus status) {
        return status.getFilesStatus().get(status.getFilesStatus().size() - 1).getFaultInfo();
    }

    @Test
    void addsNewUpdatesChangedAndRejectsDuplicates() throws Exception {
        signIn("imp-admin", null);
        // imp-plain exists before the import, so its row is an update and its email counts as
        // taken.
        signInPlainUser("imp-plain", null);
        String fresh = unique("newuser");
        XSSFWorkbook wb = new XSSFWorkbook();
        // Rows: a new user, a change to imp-plain including an extra role, a second row for the
        // same new login, and a new login that reuses imp-plain's email.
        sheet(wb, "Users", HEADER,
                new String[] {fresh, "Ann", "New", fresh + "@example.org", "pa55", "ACTIVE", "USER"},
                new String[] {"imp-plain", "Changed", "Name", "imp-plain@example.org", "other", "ACTIVE", "USER, ADMIN"},
                new String[] {fresh, "Twin", "Login", "twin@example.org", "x", "ACTIVE", "USER"},
                new String[] {unique("thief"), "Eve", "Mail", "imp-plain@example.org", "x", "ACTIVE", "USER"});

        ImportStatus status = importUsers(write(wb, "users.xlsx"));

        SystemUser added = userManagementService.getUsers().stream().filter(u -> u.getLogin().equals(fresh)).findFirst().orElseThrow();
        assertThat(added.getFirstName()).isEqualTo("Ann");
        // The plain "pa55" cell is stored encoded, marked by the {bcrypt} prefix.
        assertThat(added.getPassword()).startsWith("{bcrypt}");
        SystemUser changed = userManagementService.getUsers().stream().filter(u -> u.getLogin().equals("imp-plain")).findFirst().orElseThrow();
        assertThat(changed.getFirstName()).isEqualTo("Changed");
        assertThat(changed.getRoles()).extracting(r -> r.getCode()).containsExactlyInAnyOrder("USER", "ADMIN");
        // 4 rows = 1 new + 1 modified + 2 rejected (the duplicate login and the taken email), and
        // the summary's errors field stays at 0.
        assertThat(summary(status)).isEqualTo("Rows: 4, errors: 0, rejected: 2, new: 1, modified: 1, unchanged: 0");
        // The two rejected rows are still counted by getErrorsCount, which therefore differs from
        // the summary's errors field.
        assertThat(status.getErrorsCount()).isEqualTo(2);
    }

    @Test
    void newUsersWithoutEmailAreAllAdded() throws Exception {
        signIn("imp-admin", null);
        String first = unique("nomail");
        String second = unique("nomail");
        XSSFWorkbook wb = new XSSFWorkbook();
        // Both rows leave Email empty; an empty email is not treated as taken by the other row.
        sheet(wb, "Users", HEADER,
                new String[] {first, "No", "Mail", "", "x", "ACTIVE", "USER"},
                new String[] {second, "No", "Mail", "", "x", "ACTIVE", "USER"});

        ImportStatus status = importUsers(write(wb, "users.xlsx"));

        assertThat(userManagementService.getUserByLoginCommonData(first)).isPresent();
        assertThat(userManagementService.getUserByLoginCommonData(second)).isPresent();
        assertThat(summary(status)).isEqualTo("Rows: 2, errors: 0, rejected: 0, new: 2, modified: 0, unchanged: 0");
        assertThat(status.getErrorsCount()).isZero();
    }

    @Test
    void reimportOfExportedUsersChangesNothing() throws Exception {
        signIn("imp-admin", null);
        signInPlainUser("imp-second", null);
        // this test's users only
        List<SystemUser> before = userManagementService.getUsers().stream()
                .filter(u -> u.getLogin().startsWith("imp-")).toList();
        // The exported users are written to a temporary file that the import then reads.
        Path file = Files.createTempFile("users", ".xlsx");
        try (var out = Files.newOutputStream(file)) {
            // The exporter requires a progress listener; this one ignores every callback.
            new UsersExcelExporter().export(out, before, new ProgressListener() {
                public void nextFile(String name) { }
                public void nextFile(String name, int percentage) { }
            });
        }

        ImportStatus status = importUsers(file);

        // Every exported row must come back unchanged; for example, three imp- users give "Rows:
        // 3, ... unchanged: 3".
        assertThat(summary(status)).isEqualTo("Rows: " + before.size() + ", errors: 0, rejected: 0, new: 0, modified: 0, unchanged: " + before.size());
    }

    @Test
    void wrongSheetIsRejectedAndUnknownRoleFailsItsRow() throws Exception {
        signIn("imp-admin", null);
        XSSFWorkbook wrong = new XSSFWorkbook();
        // Header only, under a sheet named People instead of Users, so the sheet name alone causes
        // the refusal.
        sheet(wrong, "People", HEADER);
        ImportStatus rejected = importUsers(write(wrong, "people.xlsx"));
        assertThat(rejected.getFilesStatus()).singleElement()
                .satisfies(s -> assertThat(s.getFaultInfo()).isEqualTo("Incorrect file format"));

        String login = unique("norole");
        XSSFWorkbook wb = new XSSFWorkbook();
        // GHOST is not a known role, so this row fails.
        sheet(wb, "Users", HEADER, new String[] {login, "No", "Role", login + "@example.org", "x", "ACTIVE", "GHOST"});
        ImportStatus status = importUsers(write(wb, "users.xlsx"));

        assertThat(userManagementService.getUserByLoginCommonData(login)).isEmpty();
        // Only the row and error counts are pinned, and the user must not have been created.
        assertThat(summary(status)).startsWith("Rows: 1, errors: 1,");
    }
}
