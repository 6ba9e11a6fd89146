/*
 * Shows live per-app network speeds and the current connection name, along with a banner ad and a
 * refreshing native ad. onCreate builds the views through init, which clears a stale high-use
 * marker, starts the ad loader and loads a first list on a background task. Later AppListSummary
 * and NetworkItem events from EventBus replace the list and totals or change the status line.
 * Every list update goes through the shared items list, the downTotal and upTotal sums,
 * refreshSpeedText and onListDataChanged, all on the main thread. The EventBus registration and
 * connectivity receiver made in onCreate are both undone in onDestroy.
 */
package com.dalrotor.scannertool.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.ad.AdLoader;
import com.dalrotor.scannertool.ad.BaseAdView;
import com.dalrotor.scannertool.broadcast.NetworkChangeReceiver;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.locker.HotDotHelper;
import com.dalrotor.scannertool.locker.NetworkMonitor;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.event.AppListSummary;
import com.dalrotor.scannertool.model.event.NetworkItem;
import com.dalrotor.scannertool.model.pojo.TimedEntry;
import com.dalrotor.scannertool.util.Analytics;
import com.dalrotor.scannertool.util.DensityUtil;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.NetworkTypeNames;
import com.dalrotor.scannertool.util.NetworkUtil;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.util.SpeedUtil;
import com.dalrotor.scannertool.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkStatusActivity extends BaseActivity {

    public TextView statusView;
    public NetworkSpeedAdapter adapter;
    public TextView downSpeedView;
    public TextView upSpeedView;
    private TextView downUnitView;
    private TextView upUnitView;
    /**
     * Summed download rate of all listed entries, turned into a number and unit by
     * refreshSpeedText; upTotal below is the matching upload sum.
     */
    private long downTotal;
    private long upTotal;
    /**
     * Current rows; always replaced as a whole by loadNetworkData or the AppListSummary handler,
     * then handed to a fresh adapter.
     */
    public ArrayList<TimedEntry> items = new ArrayList<TimedEntry>();
    public ListView listView;
    /**
     * Keeps the native ad in the decor view reloaded; created in init and also used by
     * NetworkAdView's refresh button.
     */
    private AdLoader adRefresher;
    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_status);

        iniAdsBanner();

        init();

        // Guarded because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The manifest receiver gets no CONNECTIVITY_CHANGE on Android 7+; registered here, the
        // sticky last change also gives the current state at once.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void iniAdsBanner() {
        AdView mAdView = (AdView) this.findViewById(R.id.bannerAdView);
        AdRequest mAdRequest = new AdRequest.Builder().build();
        mAdView.loadAd(mAdRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkChangeReceiver);
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    private void exitPage() {
        // Only when no MainActivity is running and the base class asks for it is the back
        // destination started before finishing, so the user lands there rather than on whatever
        // lies beneath.
        if (!MainActivity.isRunning && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        // Ends a timed analytics event once finish has been requested.
        Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
    }

    public void init() {

        // A high-use package is marked only for 30 minutes (1,800,000 ms) after it was recorded;
        // once older, or never set (time 0), the name and time are reset so no row's action button
        // is painted red.
        long lastHighNetworkUseTime = PreferenceManager.getLong("last_high_network_use_time", 0);
        if (System.currentTimeMillis() - lastHighNetworkUseTime >= 1000 * 60 * 30) { //超过半个小时的不显示
            PreferenceManager.setString("network_high_use_package_name", "");
            PreferenceManager.setLong("last_high_network_use_time", 0);
        }

        setPageTitle(R.string.page_network);
        statusView = (TextView) findViewById(R.id.tv_network_name);
        adapter = new NetworkSpeedAdapter(NetworkStatusActivity.this, items);
        downSpeedView = (TextView) findViewById(R.id.tv_network_down);
        upSpeedView = (TextView) findViewById(R.id.tv_network_up);
        downUnitView = (TextView) findViewById(R.id.tv_network_down_unit);
        upUnitView = (TextView) findViewById(R.id.tv_network_up_unit);
        listView = (ListView) findViewById(R.id.block_list);
        listView.setAdapter(adapter);

        // Native ad placed in this activity's decor view, reloaded every 300000 ms (5 minutes) but
        // not on click; refreshAD starts the first load.
        adRefresher = new AdLoader(new NetworkAdView(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000" ,0, "",true));
        adRefresher.setRefreshInterval(300000L);
        adRefresher.setRefreshWhenClicked(false);
        adRefresher.refreshAD();
        // Must run after the views and adapter above exist, since it writes to statusView and its
        // UI callback uses listView.
        loadNetworkData();
    }


    /**
     * Builds the show list off the main thread. Then, on the main thread, it stores the list, sums
     * each entry's start into downTotal and end into upTotal, and redraws; e.g. two entries with
     * start 100 and 300 give downTotal 400. Any exception in that UI step is swallowed, leaving
     * the previous display. The status text is set from the launching intent at once, before the
     * list arrives, and a later NetworkItem event can overwrite it.
     */
    private void loadNetworkData() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<TimedEntry> list = NetworkMonitor.instance().getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            items = list;
                            downTotal = upTotal = 0;
                            for (TimedEntry entry : items) {
                                downTotal += entry.start;
                                upTotal += entry.end;
                            }
                            refreshSpeedText();
                            onListDataChanged();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        String networkName = getIntent().getStringExtra("network_currnet_status");
        statusView.setText(networkName);

    }

    /**
     * Each call wraps the current items in a new adapter instead of notifying the old one; when
     * items is null the new adapter is built but not attached, so the list keeps its previous
     * rows.
     */
    public void onListDataChanged() {
        adapter = new NetworkSpeedAdapter(NetworkStatusActivity.this, items);
        if (items!=null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * formatSizeByteToArray returns the amount at index 0 and its unit at index 1; "/s" is
     * appended to each unit.
     */
    private void refreshSpeedText() {
        String[] down = FileSizeUtil.formatSizeByteToArray(this, downTotal, true);
        String[] up = FileSizeUtil.formatSizeByteToArray(this, upTotal, true);
        downSpeedView.setText(down[0]);
        downUnitView.setText(down[1] + "/s");
        upSpeedView.setText(up[0]);
        upUnitView.setText(up[1] + "/s");
    }

    /**
     * Replaces the list with a shallow clone of summary.apps, so later changes to the event's list
     * (not its entries) don't reach the adapter. The totals are taken straight from
     * summary.totalCount and summary.totalSize instead of being summed from the entries.
     */
    public void onEventMainThread(final AppListSummary summary) {
        Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: " + summary.totalSize + " " + summary.totalCount);
        items = (ArrayList<TimedEntry>) summary.apps.clone();
        downTotal = summary.totalCount;
        upTotal = summary.totalSize;
        refreshSpeedText();
        onListDataChanged();
    }

    /**
     * Maps the connection phase string to status text; the string switch throws
     * NullPointerException on a null type, and unknown values leave the text as it is. In
     * "connected", a failed connection takes precedence, then Wi-Fi shows the item title, and any
     * other type shows its type name. The "default" string is a real case, distinct from the
     * default label: it shows a mapped type name or the disconnected message.
     */
    public void onEventMainThread(final NetworkItem item) {
        switch (item.getNetworkConnectType()) {
            case "scaning":
                statusView.setText(ResourceUtil.getString(R.string.scanning));
                break;

            case "connected":
                if (!item.getInfo().isConnected()) {
                    statusView.setText(ResourceUtil.getString(R.string.connect_fail_network));
                } else if (item.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                    statusView.setText(item.getTitle());
                } else {
                    statusView.setText(NetworkUtil.getNetWorkTypeName(NetworkStatusActivity.this, item.getNetworkType()));
                }
                break;

            case "connecting":
                statusView.setText(ResourceUtil.getString(R.string.connect_network));
                break;

            case "default":
                if (NetworkTypeNames.typeNames.containsKey(item.getNetworkType())) {
                    statusView.setText(NetworkTypeNames.typeNames.get(item.getNetworkType()));
                } else {
                    statusView.setText(R.string.network_disconnect);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns what lies between the first and last double quote, e.g. "\"abc\"" gives abc, while
     * the greedy group turns "\"a\" \"b\"" into a" "b. With no quotes, find fails, group then
     * throws IllegalStateException, and the input comes back unchanged; any other throwable also
     * returns the input as given.
     */
    public static String extractSSIDString(String s) {
        try {
            Matcher matcher = Pattern.compile("\"(.*)\"").matcher(s);
            matcher.find();
            s = matcher.group(1);
        } catch (IllegalStateException illegalstateexception) {
        } catch (Throwable throwable) {
        }
        return s;
    }

    /**
     * Adapter over the single list reference given at construction; the activity swaps in new
     * adapters rather than changing this one. The context parameter is not used, because views are
     * inflated from the activity.
     */
    public class NetworkSpeedAdapter extends BaseAdapter {

        private ArrayList<TimedEntry> items;

        public NetworkSpeedAdapter(Context context, ArrayList<TimedEntry> items) {

            this.items = items;

        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list shows no rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            // Listeners are attached only when a row is inflated. They read the row position from
            // the view tag, which is reset on every bind below, so a recycled row opens the app it
            // currently shows.
            if (view == null) {
                view = LayoutInflater.from(NetworkStatusActivity.this).inflate(R.layout.layout_network_speed_item, null);
                ((LinearLayout) ViewFinder.get(view, R.id.id_netspeed_item))
                        .setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        int index = (Integer) v.getTag();
                                        TimedEntry item = (TimedEntry) getItem(index);
                                        Logger.d("speed", "item: " + item.name);
                                        IntentUtil.showAppDetailPage(NetworkStatusActivity.this, 2, item.name, false,
                                                "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u7f51\u7edc\u8fdb\u5165");
                                    }
                                }
                        );
                ((TextView) ViewFinder.get(view, R.id.tv_action))
                        .setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        int index = (Integer) v.getTag();
                                        TimedEntry item = (TimedEntry) getItem(index);
                                        IntentUtil.showAppDetailPage(NetworkStatusActivity.this, 2, item.name, false,
                                                "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u7f51\u7edc\u8fdb\u5165");
                                    }
                                }
                        );
            }
            TimedEntry item = (TimedEntry) getItem(position);
            ((ImageView) ViewFinder.get(view, R.id.id_netspeed_icon)).setImageDrawable(IconUtils.getPackageIcon(item.name));
            ((TextView) ViewFinder.get(view, R.id.id_netspeed_title)).setText(IconUtils.getNameByPackage(item.name));
            ((TextView) ViewFinder.get(view, R.id.id_netspeed_down_speed)).setText(SpeedUtil.speedToString(item.start));
            ((TextView) ViewFinder.get(view, R.id.id_netspeed_up_speed)).setText(SpeedUtil.speedToString(item.end));

            // The row of the stored high-use package gets a red action button and all others get
            // green; init clears that name after 30 minutes.
            if (item.name.equals(PreferenceManager.getString("network_high_use_package_name", ""))) {
                ((TextView) ViewFinder.get(view, R.id.tv_action)).setBackgroundResource(R.drawable.btn_red_selector_round4dp);
            } else {
                ((TextView) ViewFinder.get(view, R.id.tv_action)).setBackgroundResource(R.drawable.btn_green_ff00c858_selector_round4dp);
            }

            ((LinearLayout) ViewFinder.get(view, R.id.id_netspeed_item)).setTag(position);
            ((TextView) ViewFinder.get(view, R.id.tv_action)).setTag(position);

            return view;
        }

    }

    /**
     * Native ad view for this page: its refresh button forces a reload through adRefresher, and
     * the ad is narrowed by 16 dp and padded 16 dp on each side.
     */
    private class NetworkAdView extends BaseAdView {

        public NetworkAdView(View view, String source, String admobid, int admobResId, String showKey, boolean defaultEnable) {
            super(view, source, admobid, admobResId, showKey, defaultEnable);
        }

        @Override
        public void onRefreshClicked() {
            adRefresher.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            return super.getAdmobWidth() - DensityUtil.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The bottom separator becomes visible only once an ad is shown.
            NetworkStatusActivity.this.findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getAdViewPaddingLeft() {
            return DensityUtil.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return DensityUtil.dp2Px(16);
        }

        @Override
        public void onAdClicked(boolean clicked) {
        }
    }
}
