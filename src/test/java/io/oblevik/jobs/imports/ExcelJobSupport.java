/*
 * Helpers for the import and export job tests, built on JobTestSupport. They make codes unique
 * within a run so tests sharing a database do not collide. They build Apache POI workbooks from
 * string arrays and turn them into bytes, temporary files or readable cell text. They also sign in
 * a user holding only the USER role.
 */
package io.oblevik.jobs.imports;

import io.oblevik.JobTestSupport;
import io.oblevik.common.security.MppUserDetails;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Helpers of the import/export job tests: workbooks built in code, written to temporary files, and
 * a sign-in with the plain USER role.
 */
public abstract class ExcelJobSupport extends JobTestSupport {

    /**
     * The counter is static and so shared by every subclass in the JVM, which keeps two calls in
     * the same millisecond distinct.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** A code unique in this run, e.g. "TAG_1734400000_3". */
    protected static String unique(String prefix) {
        // The modulo keeps the time part to at most eight digits; prefix "CTX", a clock of
        // 1734412345678 ms and the fifth call give "CTX_12345678_5".
        return prefix + "_" + (System.currentTimeMillis() % 100_000_000) + "_" + SEQ.incrementAndGet();
    }

    /** Adds a sheet whose rows are the given cell texts (null = no cell). */
    protected static void sheet(XSSFWorkbook wb, String name, String[]... rows) {
        Sheet sheet = wb.createSheet(name);
        // Row r of the sheet is rows[r], so the first array becomes row 0; arrays may differ in
        // length, and a null entry leaves a gap in that row.
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                if (rows[r][c] != null) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
    }

    protected static Path write(XSSFWorkbook wb, String fileName) throws IOException {
        // A new temporary directory per call lets tests reuse the same file name.
        Path file = Files.createTempDirectory("jobs-imports").resolve(fileName);
        try (OutputStream out = Files.newOutputStream(file)) {
            wb.write(out);
        }
        // The workbook is closed after writing, so the caller must not use it again; bytes does
        // the same.
        wb.close();
        return file;
    }

    protected static XSSFWorkbook read(byte[] xlsx) throws IOException {
        return new XSSFWorkbook(new ByteArrayInputStream(xlsx));
    }

    protected static byte[] bytes(XSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.close();
        return out.toByteArray();
    }

    protected static String text(Sheet sheet, int row, int col) {
        Row r = sheet.getRow(row);
        // A missing row gives an empty string; otherwise the cell is rendered as its displayed
        // text through DataFormatter.
        return r == null ? "" : new DataFormatter().formatCellValue(r.getCell(col));
    }

    /** Signs in a user holding only the USER role (PAR_R, PAR_W; no profile or tag rights). */
    protected MppUserDetails signInPlainUser(String login, String profileCode) {
        // The user is created only on the first call for a login; later calls reuse it with
        // whatever roles it already has.
        if (userManagementService.getUserByLoginCommonData(login).isEmpty()) {
            SystemUser user = new SystemUser();
            user.setLogin(login);
            user.setPassword("secret");
            user.setEmail(login + "@example.org");
            user.setStatus(UserStatus.ACTIVE);
            user.setRoles(Set.of(roleManagementService.getRoleByCode("USER")));
            userManagementService.add(user, true);
        }
        // The loaded details take the profile code as the current profile, then go with no
        // credentials into the security context of the current thread.
        MppUserDetails details = (MppUserDetails) userDetailsService.loadUserByUsername(login);
        details.setCurrentProfileCode(profileCode);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
        return details;
    }
}
