package kd.bamp.bastax.formplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bamp.bastax.common.util.DBUtils;
import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.Test;

/** Job U1: the upgrade service copies each T_BDTAXR_* table into its T_BASTAX_* twin. */
class DataUpgradeTest {

    @Test
    void copiesEachSourceOnce() {
        createTables();
        insert("T_BASTAX_BILL_CONFIGS", 1, "OLD");
        insert("T_BDTAXR_BILL_CONFIGS", 1, "N1");
        insert("T_BDTAXR_BILL_CONFIGS", 2, "N2");
        insert("T_BDTAXR_BILLTAX_ADDRESS", 1, 100, 1);
        insert("T_BDTAXR_WHERE_FIELDS_L", 10, 1, "zh_CN", "name");
        UpgradeResult result = run();
        assertEquals("taxc-DataUpgradeBusisess succ", result.getLog());
        assertTrue(result.isSuccess());
        DataUpgradeBusisess.TABLE_MAP.forEach((target, source) -> assertEquals(rows(source), rows(target), target));
    }

    @Test
    void rollsBackATableThatLacksAColumn() {
        createTables();
        exec("alter table T_BASTAX_BILL_CONFIGS_L drop column FNAME");
        insert("T_BASTAX_BILL_CONFIGS_L", 10, 9);
        insert("T_BDTAXR_BILL_CONFIGS_L", 10, 1, "zh_CN", "N10");
        insert("T_BDTAXR_BILL_CONFIGS_L", 11, 1, "zh_CN", "N11");
        insert("T_BDTAXR_BILL_CONFIGS", 1, "N1");
        insert("T_BDTAXR_WHERE_FIELDS_L", 10, 1, "zh_CN", "name");
        String log = run().getLog();
        assertTrue(log.startsWith("taxc-DataUpgradeBusisess upgrade fail"), log);
        assertEquals(rows("T_BDTAXR_BILL_CONFIGS"), rows("T_BASTAX_BILL_CONFIGS"));
        List<Map<String, Object>> kept = rows("T_BASTAX_BILL_CONFIGS_L");
        assertEquals(1, kept.size());
        assertEquals(9L, kept.get(0).get("FID"));
        assertTrue(rows("T_BASTAX_WHERE_FIELDS_L").isEmpty());
    }

    private static UpgradeResult run() {
        return new DataUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
    }

    private static void createTables() {
        exec("drop all objects");
        DataUpgradeBusisess.TABLE_MAP.forEach((target, source) -> {
            for (String table : new String[] {target, source}) {
                exec("create table " + table + " (" + Arrays.stream(columns(table))
                        .map(c -> c + (c.matches("F(PK|ENTRY)?ID") ? " BIGINT" : " VARCHAR(255)"))
                        .collect(Collectors.joining(",")) + ")");
            }
        });
    }

    private static String[] columns(String table) {
        return DataUpgradeBusisess.FILED_MAP.get(table.replace("T_BDTAXR_", "T_BASTAX_")).split(",");
    }

    private static void insert(String table, Object... values) {
        String names = String.join(",", Arrays.asList(columns(table)).subList(0, values.length));
        String marks = String.join(",", Collections.nCopies(values.length, "?"));
        DBUtils.executeBatch("sys", "insert into " + table + " (" + names + ") values (" + marks + ")",
                Collections.singletonList(values));
    }

    private static void exec(String sql) {
        DBUtils.executeBatch("sys", sql, Collections.singletonList(new Object[0]));
    }

    private static List<Map<String, Object>> rows(String table) {
        return DBUtils.query("taxc", "select * from " + table + " order by 1, 2");
    }
}
