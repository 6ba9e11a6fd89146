/*
 * Keeps an ongoing foreground notification whose custom view shows status icons for memory,
 * storage, battery and CPU, the CPU percent and network speeds, plus shortcut buttons. After a 500
 * ms delay, onCreate builds the notification, starts an 8-second refresh loop and subscribes to
 * screen events; screen off stops the loop and screen on restarts it. Each refresh calls
 * buildViews, which creates fresh RemoteViews, draws the CPU ring and battery bar into bitmaps
 * from an off-screen inflated layout, and picks normal or warning icons from thresholds and stored
 * action times. The result is reposted with startForeground under the same id, replacing the
 * notification already shown.
 */
package com.dalrotor.scannertool.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.activity.MainActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.log.CallerInfo;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.setting.threshold.SecurityThreshold;
import com.dalrotor.scannertool.locker.BatteryMonitor;
import com.dalrotor.scannertool.locker.CleanListManager;
import com.dalrotor.scannertool.locker.NetworkMonitor;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.event.ScreenOnEvent;
import com.dalrotor.scannertool.model.event.ScreenOffEvent;
import com.dalrotor.scannertool.util.AppConfig;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.DensityUtil;
import com.dalrotor.scannertool.util.DimensionUtil;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.MemoryUtil;
import com.dalrotor.scannertool.util.ProcessUtil;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.util.TemperatureUtil;
import com.dalrotor.scannertool.view.CircleProgressBar;
import com.dalrotor.scannertool.view.PowerBoostProgressBar;

import de.greenrobot.event.EventBus;

public class ForegroundToolBarService extends Service {
    private NotificationCompat.Builder notificationBuilder;
    private int memoryPercent ;
    private int storagePercent;
    /**
     * Off-screen layout inflated once in buildViews with a null parent and reused to render the
     * CPU ring and battery bar into bitmaps.
     */
    private View toolbarView;
    private final int longIntervalMs = 43200000;
    private final int shortIntervalMs = 1800000;
    /**
     * CPU percent from the previous refresh; drawCpuCircle invalidates the ring only when the new
     * reading differs. It starts at 0, so a first reading of 0 skips the invalidate.
     */
    private int lastCpuPercent;
    /**
     * Created once by startRefresh, so the same instance is scheduled and later removed by
     * stopRefresh.
     */
    private Runnable refreshRunnable;
    /**
     * Battery bar bitmap from the last rebuild, reused while lastBatteryPercent matches the
     * current reading.
     */
    private Bitmap batteryBitmap;
    /**
     * Starts at 0; together with a null batteryBitmap this forces a first render even when the
     * battery reads 0.
     */
    private int lastBatteryPercent;

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters here: updateForeground creates notificationBuilder before the refresh task
        // runs, and that task skips its repost while the builder is null. Registering last means
        // refreshRunnable already exists when a ScreenOffEvent calls stopRefresh.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {
                updateForeground(true);
                startRefresh();
                //注册事件
                EventBus.getDefault().register(ForegroundToolBarService.this);
            }
        });
        Logger.d("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopRefresh();
        // Starts a new instance of this same service while this one is destroyed, so the
        // notification comes back; unregistering and stopping the refresh first keep the old
        // instance from receiving events or refreshing.
        startService(new Intent(this, ForegroundToolBarService.class));
    }

    /**
     * EventBus delivers this on the main thread; while the screen is off, the notification keeps
     * its last content and no readings are taken.
     */
    public void onEventMainThread(ScreenOffEvent screenOffEvent) {
        stopRefresh();
    }

    public void onEventMainThread(ScreenOnEvent screenOnEvent) {
        startRefresh();
    }

    /**
     * With show true, builds the notification with MainActivity as its tap target and enters the
     * foreground; with false, leaves the foreground and removes the notification. This class only
     * ever passes true.
     */
    private void updateForeground(boolean show) {

        if (show) {
            Resources resources = ApplicationEx.getInstance().getResources();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, IntentUtil.createActivityStartIntent(this, MainActivity.class), 0);
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ico_notify_small)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
                    .setContentTitle(resources.getText(R.string.app_name))
                    .setContentIntent(pendingIntent);
            RemoteViews views = buildViews();
            notificationBuilder.setContent(views);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            Notification notification = notificationBuilder.getNotification();
            // Assigning flags replaces any flags the builder set; ONGOING plus NO_CLEAR keeps the
            // notification from being swiped away or cleared.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            // Id 2 when the app language is tr, otherwise 1; the refresh task uses the same
            // expression, so each repost replaces this notification instead of adding another.
            startForeground(AppConfig.get().getLanguage().equals("tr") ? 2 : 1, notification);
        } else {

            stopForeground(true);
        }
    }

    private void startRefresh() {

        if (refreshRunnable == null) {
            refreshRunnable = new Runnable() {
                @Override
                public void run() {

                    RemoteViews views = buildViews();

                    // Null only until updateForeground has run; after that, the refresh swaps new
                    // content into the existing builder and reposts.
                    if (notificationBuilder != null) {
                        notificationBuilder.setContent(views);
                        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                        Notification notification = notificationBuilder.getNotification();
                        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

                        startForeground(AppConfig.get().getLanguage().equals("tr") ? 2 : 1, notification);
                    }
                }
            };
        }

        // First run with delay 0, then every 8000 ms until stopRefresh removes the same runnable.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 8000, refreshRunnable);
    }

    private void stopRefresh() {

        TaskScheduler.removeScheduledTask(refreshRunnable);
    }

    /**
     * Styles the ring taken from toolbarView with one colour pair when normal and another when
     * not, lays it out from -4 dp to 54 dp vertically and 67 dp wide, and snapshots its drawing
     * cache. Bitmap.createBitmap copies the cache before destroyDrawingCache frees it, so the
     * returned bitmap stays valid. Requires toolbarView to be inflated, which buildViews does
     * before calling this.
     */
    private Bitmap drawCpuCircle(int progress, boolean normal, boolean needDraw) {

        CircleProgressBar circleProgressBar = (CircleProgressBar) toolbarView.findViewById(R.id.tv_cpu_usage_progress);
        circleProgressBar.setCirclePaintColor(normal ? ResourceUtil.getColor(R.color.color_FF00C8C3) : ResourceUtil.getColor(R.color.color_FFFD5B5B));
        circleProgressBar.setCircleProgressBgColor(normal ? ResourceUtil.getColor(R.color.color_3D56B2BA) : ResourceUtil.getColor(R.color.color_3DE5466C));
        circleProgressBar.setProgress(progress);
        circleProgressBar.setCircleWidth(DensityUtil.dp2Px(4));
        circleProgressBar.layout(0, DimensionUtil.dpToPx(-4, getResources()),
                DimensionUtil.dpToPx(67, getResources()), DimensionUtil.dpToPx(54, getResources()));
        circleProgressBar.setDrawingCacheEnabled(true);
        if (needDraw) circleProgressBar.invalidate();
        Bitmap bitmap = Bitmap.createBitmap(circleProgressBar.getDrawingCache(true));
        circleProgressBar.destroyDrawingCache();
        circleProgressBar.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Builds the whole notification view from scratch on each call. The locale is refreshed first
     * so that the labels set below follow the current language, then each area works out its
     * state. It also caches the battery bitmap and updates lastBatteryPercent, lastCpuPercent,
     * memoryPercent and storagePercent.
     */
    @SuppressWarnings("deprecation")
    private RemoteViews buildViews() {
        AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.layout_foreground_tool_circle_bar_black);

        // Inflated on the first call only; later refreshes reuse the same views, so the battery
        // and CPU widgets keep their state between calls.
        if (toolbarView == null)
            toolbarView = LayoutInflater.from(this).inflate(R.layout.layout_notify_inflate_view, null);

// ---------------------------------------------- boost area
        long totalBytes = MemoryUtil.total();
        long availBytes = MemoryUtil.available();
        long usageBytes = totalBytes - availBytes;
        int boostPromotion = PreferenceManager.getKeepBoostPromotion();

        int boostPercent = 0;
        // Guards against dividing by zero when total memory reads 0, in which case the percent
        // stays 0. Example: 3,000,000,000 total and 1,200,000,000 available give 1,800,000,000
        // used, so 60.
        if (totalBytes != 0) {
            boostPercent = (int) (usageBytes * 100 / totalBytes);
            // A non-zero stored promotion caps the percent: usage 85 with promotion 60 gives 60.
            // The added term casts a Math.random() value below 1 to int, which gives 0.
            if (boostPromotion != 0) {
                double randomPercent = 1.0f * Math.random();
                boostPercent = Math.min(boostPercent, boostPromotion) + (int) randomPercent;
            }
        }

        // Memory counts as normal below SecurityThreshold.memoryWarnPercent, or within 30 minutes
        // (1,800,000 ms) of the last_boost_time stamp.
        boolean normalMemory = boostPercent < SecurityThreshold.memoryWarnPercent||System.currentTimeMillis()- PreferenceManager.getLong("last_boost_time",0) < shortIntervalMs;
        boolean isBoostToday = DateUtils.isToday(PreferenceManager.getLong("toolbar_boost_action_time", 0));
        // A toolbar boost action today also counts as normal. When boostNormal is false, the red
        // icon and the warn badge show; otherwise resource 0 clears the badge image.
        boolean boostNormal = normalMemory || isBoostToday;

        views.setImageViewResource(R.id.iv_toolbar_boost, boostNormal ? R.drawable.ico_toolbar_boost_normal : R.drawable.ico_toolbar_boost_red);
        views.setImageViewResource(R.id.iv_toolbar_boost_warn, boostNormal ? 0 : R.drawable.ico_toolbar_warn);
        memoryPercent = boostPercent;

// ---------------------------------------------- battery area

        boolean bAppListNormal = CleanListManager.excludedApps.size() == 0 || System.currentTimeMillis() - PreferenceManager.getLong("last_battery_save", 0) < shortIntervalMs;
        boolean bBoostNormal = System.currentTimeMillis() - PreferenceManager.getLong("toolbar_boost_action_time", 0)
                > shortIntervalMs && boostNormal;
        boolean batteryNormal = bAppListNormal || !bBoostNormal;
        boolean isBatteryToday = DateUtils.isToday(PreferenceManager.getLong("toolbar_battery_action_time", 0));

        Bitmap bitmap = batteryBitmap;

        int batteryAvailPercent = BatteryMonitor.availBatteryPercent();
        // Re-renders the battery bar only when the percent has changed or nothing is cached yet;
        // otherwise the cached bitmap is reused, which saves a measure, layout and draw on each
        // 8-second refresh.
        if (lastBatteryPercent != batteryAvailPercent || bitmap == null) {

            View rel_battery_view = toolbarView.findViewById(R.id.rel_battery_view);
            PowerBoostProgressBar batteryProgressBar = (PowerBoostProgressBar) rel_battery_view.findViewById(R.id.battery_progress);

            batteryProgressBar.setMaxProgress(100f);
            // Below 30 takes the low colour, so 29 gets it and 30 gets the normal one; the icon
            // set afterwards uses the same cut-off of 30.
            if (batteryAvailPercent < 30) {
                batteryProgressBar.setProgressColor(ResourceUtil.getColor(R.color.color_7AFD5B5B));
            } else {
                batteryProgressBar.setProgressColor(ResourceUtil.getColor(R.color.color_7A00C858));
            }
            batteryProgressBar.setProgress(batteryAvailPercent);


            // The view has no window, so it is measured UNSPECIFIED and laid out at its measured
            // size by hand before its drawing cache can hold a picture.
            rel_battery_view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rel_battery_view.layout(0, 0, rel_battery_view.getMeasuredWidth(), rel_battery_view.getMeasuredHeight());
            rel_battery_view.invalidate();
            rel_battery_view.buildDrawingCache();
            // getDrawingCache returns the view's own cache bitmap, which is kept in batteryBitmap
            // for later refreshes.
            bitmap = rel_battery_view.getDrawingCache();

            batteryBitmap = bitmap;
        }
        // The views are new on every refresh, so the icon is set each time.
        views.setImageViewResource(R.id.iv_toolbar_battery, batteryAvailPercent < 30 ? R.drawable.ico_toolbar_battery_red : R.drawable.ico_toolbar_battery_normal);

        // Recorded after the comparison above so that the next refresh can detect a change.
        lastBatteryPercent = batteryAvailPercent;
        if (bitmap != null)
            views.setImageViewBitmap(R.id.iv_battery_progress, bitmap);


// ---------------------------------------------- storage area
        int storagePercent = (int) DensityUtil.storagePercent();
        // Storage counts as normal below 30 percent, or within 2 hours (7,200,000 ms) of the
        // last_junk_clean stamp.
        boolean storageNormal = DensityUtil.storagePercent() < 30 || System.currentTimeMillis() - PreferenceManager.getLong("last_junk_clean", 0)
                < 7200000L;
        boolean cBoostNormal = System.currentTimeMillis()-PreferenceManager.getLong("toolbar_boost_action_time",0)>shortIntervalMs && boostNormal;
        boolean isCleanToday = DateUtils.isToday(PreferenceManager.getLong("toolbar_clean_action_time", 0));
        // The clean warning shows only when storage is not normal, no toolbar clean happened
        // today, and cBoostNormal holds, meaning the boost area is normal and the toolbar boost
        // action is over 30 minutes old. Example: while the boost warning shows, boostNormal is
        // false, so the clean warning stays off.
        boolean cleanNormal = storageNormal || !cBoostNormal || isCleanToday;
        views.setImageViewResource(R.id.iv_toolbar_clean, cleanNormal ? R.drawable.ico_toolbar_clean_normal : R.drawable.ico_toolbar_clean_red);
        views.setImageViewResource(R.id.iv_toolbar_clean_warn, cleanNormal ? 0 : R.drawable.ico_toolbar_warn);
        this.storagePercent = storagePercent;

// ---------------------------------------------- cpu area
        int cpu = ProcessUtil.getRealTimeCpuInfoWithFilter();
        // CPU counts as normal below 70, or within 30 minutes of last_cpu_much_usage_time; this
        // one flag picks the ring colours, the text colours and the warn badge.
        boolean cpuNormal = cpu < 70 || System.currentTimeMillis() - PreferenceManager.getLong("last_cpu_much_usage_time", 0) < shortIntervalMs;
        // The comparison with lastCpuPercent is made before that field is updated below, so an
        // unchanged ring is not invalidated.
        views.setImageViewBitmap(R.id.iv_toolbar_cpu_circle, drawCpuCircle(cpu, cpuNormal, lastCpuPercent != cpu));

        boolean isTr = AppConfig.get().getLanguage().equals("tr");

        views.setTextViewText(R.id.tv_cpu_percent, FileSizeUtil.formatLocaleInteger(cpu));
        views.setTextColor(R.id.tv_cpu_percent, getResources().getColor(cpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        views.setImageViewResource(R.id.iv_toolbar_cpu_warn, cpuNormal ? 0 : R.drawable.ico_toolbar_warn);
        // Exactly one of the two unit views gets "%" and the other gets null, chosen by whether
        // the language is tr; both get the same colour.
        views.setTextViewText(R.id.tv_precent_unit_language_tr, isTr ? "%" : null);
        views.setTextViewText(R.id.tv_precent_unit_language_others, isTr ? null : "%");
        views.setTextColor(R.id.tv_precent_unit_language_tr, getResources().getColor(cpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        views.setTextColor(R.id.tv_precent_unit_language_others, getResources().getColor(cpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        lastCpuPercent = cpu;

// ---------------------------------------------- network area
        String[] netSpeed = NetworkMonitor.instance().getTotalNetworkSpeedString();

        // Index 0 feeds the download text and index 1 the upload text.
        views.setTextViewText(R.id.tv_toolbar_down_speed, netSpeed[0]);
        views.setTextViewText(R.id.tv_toolbar_up_speed, netSpeed[1]);

// ---------------------------------------------- others
        views.setTextViewText(R.id.tv_boost, ResourceUtil.getString(R.string.toolbar_boost));
        // Labels are set in code on every refresh so that they pick up the locale applied at the
        // start of buildViews.
        views.setTextViewText(R.id.tv_cpu, ResourceUtil.getString(R.string.toolbar_cpu));
        views.setTextViewText(R.id.tv_clean, ResourceUtil.getString(R.string.toolbar_clean));
        views.setTextViewText(R.id.tv_battery, ResourceUtil.getString(R.string.toolbar_battery));

        // Each button sends a broadcast with its own action and request code, 1 to 6, so each one
        // gets a separate PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of one that
        // already exists.
        views.setOnClickPendingIntent(R.id.layout_boost, PendingIntent.getBroadcast(this, 1, new Intent("com.dalrotor.scannertool.action.BOOST"), PendingIntent.FLAG_UPDATE_CURRENT));

        int temperature = TemperatureUtil.getDeviceTemperature(this);
        Intent temperatureIntent = new Intent("com.dalrotor.scannertool.action.CPU");
        temperatureIntent.putExtra("org_temperature", temperature);
        // The temperature is read on every refresh and carried as org_temperature; with
        // FLAG_UPDATE_CURRENT, the CPU button sends the latest reading.
        views.setOnClickPendingIntent(R.id.layout_cpu, PendingIntent.getBroadcast(this, 2, temperatureIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        views.setOnClickPendingIntent(R.id.layout_clean, PendingIntent.getBroadcast(this, 3, new Intent("com.dalrotor.scannertool.action.CLEAN"), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.layout_security, PendingIntent.getBroadcast(this, 4, new Intent("com.dalrotor.scannertool.action.SECURITY_SCAN"), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.layout_battery, PendingIntent.getBroadcast(this, 5, new Intent("com.dalrotor.scannertool.action.BATTERY"), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.layout_network, PendingIntent.getBroadcast(this, 6, new Intent("com.dalrotor.scannertool.action.NETWORK"), PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }
}
