/*
 * Checks that TrackLogService writes one msbd_tracklog row per call only when the app's
 * msbd_logmanage settings enable that level for the calling class. Rows are saved on the
 * SCMC_TRACKLOG pool thread, so logs() waits for that thread before reading.
 */
package kd.mpscmm.msbd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.host.DataStore;
import kd.mpscmm.msbd.HostTest;
import kd.mpscmm.msbd.business.service.TrackLogService;

class TrackLogServiceTest extends HostTest {

    private static List<DynamicObject> logs() {
        // Saves happen asynchronously, so without waiting for the pool to go idle the query could
        // miss rows.
        SCMCThread.get(SCMCTaskType.SCMC_TRACKLOG).awaitIdle();
        return DataStore.get().query("msbd_tracklog", null);
    }

    private static void enable(String app, String levels) {
        // Builds log settings for one app, with levels written as comma-wrapped lists.
        DynamicObject manage = create("msbd_logmanage", "appnumber", app);
        // A row for another class, which must not enable logging for this test class.
        row(manage, "entry", "mskey", "other.Service", "logwritelevel", ",error,");
        row(manage, "entry", "mskey", TrackLogServiceTest.class.getName(), "logwritelevel", levels);
        DataStore.get().save(manage);
    }

    @Test
    void eachEnabledCallSavesOneLogRowInThePoolThread() {
        // Stored as a string but read back as long 42 from the saved row.
        RequestContext.get().setUserId("42");
        enable("pm", ",info,warn,");
        TrackLogService service = new TrackLogService(TrackLogServiceTest.class, "pm");
        // 60 characters, longer than the 50 that the display column keeps.
        String longParams = "p".repeat(60);
        service.startInfo(longParams);
        service.warn("short");
        service.endInfo("e".repeat(600));
        List<DynamicObject> logs = logs();
        // One row each for startInfo, warn and endInfo.
        assertEquals(3, logs.size());
        DynamicObject start = logs.stream().filter(l -> "start".equals(l.getString("type"))).findFirst().get();
        assertEquals("info", start.getString("level"));
        assertEquals(42L, start.getLong("user"));
        // The display field keeps the first 50 characters plus "...", and the _tag field keeps the
        // full text.
        assertEquals("p".repeat(50) + "...", start.getString("methodparam"));
        assertEquals(longParams, start.getString("methodparam_tag"));
        // The code position names the calling test method rather than the service.
        assertTrue(start.getString("codeposition").startsWith(TrackLogServiceTest.class.getName()
                + ".eachEnabledCallSavesOneLogRowInThePoolThread()["));
        DynamicObject end = logs.stream().filter(l -> "end".equals(l.getString("type"))).findFirst().get();
        // The 600-character end text is cut the same way, and the full text is kept in
        // tracklog_tag.
        assertEquals("e".repeat(50) + "...", end.getString("tracklog"));
        assertEquals(600, end.getString("tracklog_tag").length());
    }

    @Test
    void levelsAppsAndClassesNotEnabledSaveNothing() {
        enable("pm", ",info,");
        // error is not in ",info,", so nothing is saved.
        new TrackLogService(TrackLogServiceTest.class, "pm").error("boom");
        // App "sm" has no settings.
        new TrackLogService(TrackLogServiceTest.class, "sm").info("other app");
        // String has no settings row, even though app "pm" does.
        new TrackLogService(String.class, "pm").info("other class");
        assertEquals(0, logs().size());
    }
}
