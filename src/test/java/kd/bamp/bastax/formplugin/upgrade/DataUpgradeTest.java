/*
 * Tests the upgrade plugin that copies each old table into its new twin. Before each test, every
 * target table in TABLE_MAP is emptied and its source is recreated with the target's columns and
 * no rows. Tests fill rows through insert, whose column names come from FILED_MAP, then run the
 * plugin and compare tables with rows. One test checks a full copy; the other checks that a key
 * clash fails the run and leaves the clashing target as it was.
 */
package kd.bamp.bastax.formplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bamp.bastax.common.util.DBUtils;
import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The upgrade service copies each old T_BDTAXR_* table into its T_BASTAX_* twin of the product's schema. */
class DataUpgradeTest {

    /** The old tables, shaped as the new ones, and empty new ones. */
    @BeforeEach
    void oldTables() {
        // TABLE_MAP is keyed by target table and maps it to its source table.
        DataUpgradeBusisess.TABLE_MAP.forEach((target, source) -> {
            exec("delete from " + target);
            exec("drop table if exists " + source);
            // "where 1 = 0" copies the target's columns but no rows, so source and target have the
            // same shape.
            exec("create table " + source + " as select * from " + target + " where 1 = 0");
        });
    }

    @Test
    void copiesEachSourceOnce() {
        // Target rows 1 "OLD" and 3 "KEPT" exist beforehand. After the run, source row 1 "N1" has
        // replaced "OLD", and "KEPT", which has no source row, remains.
        insert("T_BASTAX_BILL_CONFIGS", 1, "OLD");
        insert("T_BASTAX_BILL_CONFIGS", 3, "KEPT");
        insert("T_BDTAXR_BILL_CONFIGS", 1, "N1");
        insert("T_BDTAXR_BILL_CONFIGS", 2, "N2");
        insert("T_BDTAXR_BILLTAX_ADDRESS", 1, 100, 1);
        List<Object[]> names = new ArrayList<>();
        // 1500 rows are inserted so that a large table must also be copied in full.
        for (long i = 1; i <= 1500; i++) {
            names.add(new Object[]{i, 1L, "zh_CN", "name" + i});
        }
        insert("T_BDTAXR_WHERE_FIELDS_L", names);
        UpgradeResult result = run();
        assertEquals("taxc-DataUpgradeBusisess succ", result.getLog());
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("N1", "N2", "KEPT"),
                rows("T_BASTAX_BILL_CONFIGS").stream().map(r -> r.get("FNUMBER")).collect(Collectors.toList()));
        DataUpgradeBusisess.TABLE_MAP.forEach((target, source) -> {
            if (!"T_BASTAX_BILL_CONFIGS".equals(target)) {
                // Every other target must equal its source row for row.
                assertEquals(rows(source), rows(target), target);
            }
        });
    }

    @Test
    void rollsBackATableWhoseRowsClash() {
        // The target already holds one row whose FID is 9. The two source rows below share the
        // first column value 10, so copying them clashes.
        insert("T_BASTAX_BILL_CONFIGS_L", 10, 9);
        insert("T_BDTAXR_BILL_CONFIGS_L", 10, 1, "zh_CN", "N10");
        insert("T_BDTAXR_BILL_CONFIGS_L", 10, 1, "zh_CN", "N10 again");
        insert("T_BDTAXR_BILL_CONFIGS", 1, "N1");
        insert("T_BDTAXR_WHERE_FIELDS_L", 10, 1, "zh_CN", "name");
        UpgradeResult result = run();
        assertFalse(result.isSuccess());
        assertTrue(result.getLog().startsWith("taxc-DataUpgradeBusisess upgrade fail"), result.getLog());
        // BILL_CONFIGS still receives its copy; the clashing table keeps only its earlier row, and
        // WHERE_FIELDS_L stays empty.
        assertEquals(rows("T_BDTAXR_BILL_CONFIGS"), rows("T_BASTAX_BILL_CONFIGS"));
        List<Map<String, Object>> kept = rows("T_BASTAX_BILL_CONFIGS_L");
        assertEquals(1, kept.size());
        assertEquals(9L, kept.get(0).get("FID"));
        assertTrue(rows("T_BASTAX_WHERE_FIELDS_L").isEmpty());
    }

    private static UpgradeResult run() {
        return new DataUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
    }

    private static void insert(String table, Object... values) {
        insert(table, Collections.singletonList(values));
    }

    /**
     * Column names are the first n names of the target's FILED_MAP entry, where n is the length of
     * the first row, so values must follow that order. For example ("T_BDTAXR_BILL_CONFIGS", 1,
     * "N1") fills the first two columns with "?,?". An empty list fails at get(0).
     */
    private static void insert(String table, List<Object[]> rows) {
        int count = rows.get(0).length;
        String names = String.join(",", Arrays.asList(DataUpgradeBusisess.FILED_MAP
                .get(table.replace("T_BDTAXR_", "T_BASTAX_")).split(",")).subList(0, count));
        String marks = String.join(",", Collections.nCopies(count, "?"));
        DBUtils.executeBatch("sys", "insert into " + table + " (" + names + ") values (" + marks + ")", rows);
    }

    private static void exec(String sql) {
        // One empty parameter array makes the batch run the statement once with no parameters.
        DBUtils.executeBatch("sys", sql, Collections.singletonList(new Object[0]));
    }

    private static List<Map<String, Object>> rows(String table) {
        // Ordering by the first two columns makes row lists comparable whatever order the copy
        // wrote them in.
        return DBUtils.query("taxc", "select * from " + table + " order by 1, 2");
    }
}
