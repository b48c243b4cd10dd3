/*
 * Checks that ReportFieldUpdateInfo.updateReportInfo adds the report column rate, read from
 * rate_src, to report rpt and its field entity rpt_mid over src_bill. Before each test, column
 * maps go into T_SCMC_RPT_COLMAP, each with a JSON tag of parallel arrays. Report definitions go
 * into T_SCMC_RPT_CF, with their ordered columns in T_SCMC_RPT_CF_COLS. update configures and runs
 * the change, and tag, columns and names read the tables back.
 */
package kd.mpscmm.msbd.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.upgrade.ReportFieldUpdateInfo;

class ReportFieldUpdateInfoTest extends HostTest {
    private static final DBRoute SCM = DBRoute.of("scm");
    /**
     * Rows stamped BEFORE are updated and rows stamped AFTER are left as they are, as the tests
     * show.
     */
    private static final Timestamp BEFORE = Timestamp.valueOf("2024-01-01 00:00:00");
    private static final Timestamp AFTER = Timestamp.valueOf("2024-05-01 00:00:00");

    @BeforeEach
    void reports() {
        // Maps 1 and 2 are equal except for their stamp; map 3 already maps the column rate, from
        // old.
        colmap(1L, BEFORE, "{\"repocol\":[\"a\"],\"fullsrccol\":[\"x.a\"],\"defval\":[\"\"],\"remark\":[\"\"],\"srccol\":[\"a\"]}");
        colmap(2L, AFTER, "{\"repocol\":[\"a\"],\"fullsrccol\":[\"x.a\"],\"defval\":[\"\"],\"remark\":[\"\"],\"srccol\":[\"a\"]}");
        colmap(3L, BEFORE, "{\"repocol\":[\"rate\"],\"fullsrccol\":[\"old\"],\"defval\":[\"\"],\"remark\":[\"\"],\"srccol\":[\"old\"]}");
        definition(10L, BEFORE, "a", "b", "c");
        definition(20L, AFTER, "a");
        // Definitions 30 and 40 already hold rate at the front.
        definition(30L, BEFORE, "rate", "a", "b");
        definition(40L, AFTER, "rate", "a", "b");
    }

    private static void colmap(long id, Timestamp modified, String tag) {
        DB.execute(SCM, "INSERT INTO T_SCMC_RPT_COLMAP(FID,FREPORTENTITY,FSRCENTITY,FMAPINFO_TAG,FMODIFYDATE) VALUES (?,?,?,?,?)",
                new Object[] {id, "rpt_mid", "src_bill", tag, modified});
    }

    private static void definition(long id, Timestamp modified, String... cols) {
        DB.execute(SCM, "INSERT INTO T_SCMC_RPT_CF(FID,FREPO,FREPORT,FMODIFYDATE) VALUES (?,?,?,?)",
                new Object[] {id, "rpt_mid", "rpt", modified});
        for (int i = 0; i < cols.length; i++) {
            // Entry ids are id × 100 + position and FSEQ counts from 1, so definition 10 gets
            // entries 1000 to 1002 with FSEQ 1 to 3.
            DB.execute(SCM, "INSERT INTO T_SCMC_RPT_CF_COLS(FENTRYID,FID,FSEQ,FREPO_COL) VALUES (?,?,?,?)",
                    new Object[] {id * 100 + i, id, i + 1, cols[i]});
        }
    }

    private static ReportFieldUpdateInfo update(String twName, String afterField) {
        ReportFieldUpdateInfo info = new ReportFieldUpdateInfo();
        info.setReportFieldEntity("rpt_mid");
        info.setSrcEntity("src_bill");
        info.setReportSign("rpt");
        info.setNewField("rate");
        info.setSrcCol("rate_src");
        info.setFullSrcCol("x.rate_src");
        // The third and fourth arguments become the zh_CN and zh_TW column names; a null fourth
        // adds no zh_TW name.
        info.initDataSourceInfo(" ", "0", "毛利率", twName, "1", "C", null).setAfterField(afterField);
        info.updateReportInfo(null);
        return info;
    }

    private static JSONObject tag(long id) {
        return JSONObject.parseObject(DB.query(SCM, "SELECT FMAPINFO_TAG FROM T_SCMC_RPT_COLMAP WHERE FID=" + id,
                rs -> rs.next() ? rs.getString("FMAPINFO_TAG") : null));
    }

    private static List<String> columns(long id) {
        return DB.query(SCM, "SELECT FREPO_COL FROM T_SCMC_RPT_CF_COLS WHERE FID=" + id + " ORDER BY FSEQ", rs -> {
            List<String> cols = new ArrayList<>();
            while (rs.next()) {
                cols.add(rs.getString("FREPO_COL"));
            }
            return cols;
        });
    }

    private static List<String> names() {
        return DB.query(SCM, "SELECT FLOCALEID,FCOLNAME FROM T_SCMC_RPT_CF_COLS_L ORDER BY FLOCALEID", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString("FLOCALEID") + ":" + rs.getString("FCOLNAME"));
            }
            return rows;
        });
    }

    @Test
    void columnMapsBeforeTheCutOffGetTheNewColumnInEveryArray() {
        update(null, null);
        JSONObject added = tag(1L);
        // Map 1 gets rate appended to every array, with an extra entry in defval and remark as
        // well.
        assertEquals("[\"a\",\"rate\"]", added.getJSONArray("repocol").toJSONString());
        assertEquals("[\"x.a\",\"x.rate_src\"]", added.getJSONArray("fullsrccol").toJSONString());
        assertEquals("[\"a\",\"rate_src\"]", added.getJSONArray("srccol").toJSONString());
        assertEquals(2, added.getJSONArray("defval").size());
        assertEquals(2, added.getJSONArray("remark").size());
        // Map 2, stamped AFTER, keeps its single column.
        assertEquals(1, tag(2L).getJSONArray("repocol").size());
        // Map 3 already lists rate, so its source arrays are replaced rather than extended.
        assertEquals("[\"rate_src\"]", tag(3L).getJSONArray("srccol").toJSONString());
        assertEquals("[\"x.rate_src\"]", tag(3L).getJSONArray("fullsrccol").toJSONString());
    }

    @Test
    void definitionsGetTheColumnAtTheTailWithItsNames() {
        update(null, null);
        // With no after field the column goes to the tail, and definition 20 is not touched.
        assertEquals(List.of("a", "b", "c", "rate"), columns(10L));
        assertEquals(List.of("a"), columns(20L));
        assertEquals(List.of("zh_CN:毛利率"), names());
    }

    @Test
    void theAfterFieldPlacesTheColumnAndReordersDefinitionsThatHoldIt() {
        update("毛利率TW", "b");
        // The column is placed after b, so definition 10 becomes a, b, rate, c.
        assertEquals(List.of("a", "b", "rate", "c"), columns(10L));
        // Definition 30, which held rate at the front, is reordered to put it after b; definition
        // 40, stamped AFTER, keeps its order.
        assertEquals(List.of("a", "b", "rate"), columns(30L));
        assertEquals(List.of("rate", "a", "b"), columns(40L));
        assertEquals(List.of("zh_CN:毛利率", "zh_TW:毛利率TW"), names());
    }

    @Test
    void aFailingWriteRollsBackTheWholeTransaction() {
        // A 60-character zh_TW name makes a write fail, and none of the map, definition or name
        // changes remain.
        update("x".repeat(60), null);
        assertEquals(1, tag(1L).getJSONArray("repocol").size());
        assertEquals(List.of("a", "b", "c"), columns(10L));
        assertEquals(List.of(), names());
    }
}
