/*
 * Builds the result view from the "scan_result" list in the intent. Each check gets one inflated
 * row with its progress bar hidden and a safe or warning icon, and the items with problems are
 * counted. That count picks the summary text and the large status icon: 0 shows the safe text,
 * while 2 shows the risk text formatted with 2. The banner ad is loaded last, and back goes
 * through finishToMain.
 */
package com.dalrotor.scannertool.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.view.FeatureFillView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * The result of a scan that found no problem apps: the checks that ran ("scan_result"), each with
 * its outcome, under a banner ad.
 */
public class SecurityResultAdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_result_ad);
        // Feature type 32 is the Wi-Fi scan.
        setPageTitle(getIntent().getIntExtra(FeatureFillView.KEY_FEATURE_TYPE, 64) == 32 ? R.string.page_wifi_scan : R.string.page_security_scan);
        LinearLayout checks = findViewById(LinearLayout.class, R.id.layout_checks);
        // Counts the items whose hasProblem is true; the count drives the summary and the status
        // icon.
        int risks = 0;
        List<ScanResultItem> items = (List<ScanResultItem>) getIntent().getSerializableExtra("scan_result");
        // A missing extra gives no rows and counts as safe.
        if (items != null) {
            for (ScanResultItem item : items) {
                // Inflated against the container without attaching, so the row's layout params are
                // kept; addView attaches it afterwards.
                View row = LayoutInflater.from(this).inflate(R.layout.layout_security_scan_item, checks, false);
                ((TextView) row.findViewById(R.id.tvDesc)).setText(item.name);
                row.findViewById(R.id.pb_scanning).setVisibility(View.GONE);
                ImageView status = (ImageView) row.findViewById(R.id.iv_status);
                status.setImageResource(item.hasProblem() ? R.drawable.ic_result_warn : R.drawable.ic_result_safe);
                status.setVisibility(View.VISIBLE);
                checks.addView(row);
                if (item.hasProblem()) {
                    risks++;
                }
            }
        }
        // String.format fills the risk count into the template.
        findViewById(TextView.class, R.id.tv_result_summary).setText(risks == 0 ? ResourceUtil.getString(R.string.security_result_safe)
                : String.format(ResourceUtil.getString(R.string.security_result_risk), risks));
        findViewById(ImageView.class, R.id.iv_result_status).setImageResource(risks == 0 ? R.drawable.ic_result_safe : R.drawable.ic_result_warn);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(AdView.class, R.id.ad_banner).loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the back view end here.
        finishToMain();
    }
}
