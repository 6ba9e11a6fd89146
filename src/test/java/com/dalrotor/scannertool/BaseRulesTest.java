package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.dalrotor.scannertool.model.dao.WifiInfoDao;
import com.dalrotor.scannertool.model.pojo.WifiInfo;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.FileSizeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the jobs rest on: the ORM under the DAOs, dates, sizes and the scheduler. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void ormSavesSelectsAndDeletesWhereWithOneRowPerKey() throws Exception {
        WifiInfo other = new WifiInfo();
        other.bssid = "aa:aa";
        other.ssid = "home";
        other.save();
        WifiInfoDao.addCheckedWifiInfo("bb:bb", "office");
        WifiInfoDao.addCheckedWifiInfo("bb:bb", "office-5g");
        waitFor(() -> WifiInfoDao.getCheckedWifiList().size() == 2
                && "office-5g".equals(WifiInfoDao.getCheckedWifiList().get(1).ssid));
        List<WifiInfo> rows = WifiInfoDao.getCheckedWifiList();
        assertEquals(2, rows.size());
        assertEquals("home", rows.get(0).ssid);
        assertEquals("office-5g", rows.get(1).ssid);

        new Delete().from(WifiInfo.class).where("bssid=?", "x' OR '1'='1").execute();
        assertEquals(2, new Select().from(WifiInfo.class).execute().size());
        WifiInfoDao.removeCheckedWifiInfo("aa:aa");
        rows = WifiInfoDao.getCheckedWifiList();
        assertEquals(1, rows.size());
        assertEquals("bb:bb", rows.get(0).bssid);
    }

    @Test
    public void datesAndSizes() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(DateUtils.isToday(System.currentTimeMillis()));
        assertFalse(DateUtils.isToday(yesterday.getTimeInMillis()));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), DateUtils.getTodayDayInYear());

        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals("512 B", FileSizeUtil.formatFileSize(context, 512, false));
        assertEquals("1.5 MB", FileSizeUtil.formatFileSize(context, 1536 * 1024, false));
        assertEquals("none", FileSizeUtil.formatFileSize(context, 0, "none"));
        assertEquals("2 MB", FileSizeUtil.formatSizeByteNoPoint(context, 1024 * 1024 + 1, true));
        assertEquals("1 MB", FileSizeUtil.formatSizeByteNoPoint(context, 1024 * 1024 + 1, false));
    }

    @Test
    public void fixedRateTaskStopsWhenRemoved() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 10, task);
        waitFor(() -> runs.get() >= 3);
        TaskScheduler.removeScheduledTask(task);
        Thread.sleep(50);
        int stopped = runs.get();
        Thread.sleep(100);
        assertTrue(stopped >= 3);
        assertEquals(stopped, runs.get());
    }
}
