/*
 * Fills problems either from a fresh scan, storing each found problem with SecurityProblemDao, or
 * from an already stored list, and shows them through ProblemAdapter. problems is the single list
 * that both the adapter and the actions read. Every resume drops problems whose package is no
 * longer installed, from the list and from storage, and refresh keeps the count text in step with
 * the list. Uninstall only opens the system uninstall screen, and the removal is noticed on the
 * next onResume; ignore deletes the stored problem right away.
 */
package com.dalrotor.scannertool.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.model.dao.SecurityProblemDao;
import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The problems of a scan ("scan_result": the rows of SecurityScanActivity, problems in a row's extra
 * list) or the stored unhandled ones ("unHandle_problem"). Each can be uninstalled or ignored.
 */
public class SecurityScanResultActivity extends BaseActivity {
    /**
     * Owned by this screen; the adapter reads it directly.
     */
    private final ArrayList<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
    private ProblemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan_result);
        setPageTitle(R.string.page_scan_result);
        List<ScanResultItem> items = (List<ScanResultItem>) getIntent().getSerializableExtra("scan_result");
        // A scan result takes precedence; "unHandle_problem" is read only when "scan_result" is
        // absent.
        if (items != null) {
            // A scan's findings are stored, so the main page and the toolbar can show them later.
            for (ScanResultItem item : items) {
                // Rows whose extra is not a list hold no problems and are skipped.
                if (item.extra instanceof List) {
                    for (Object problem : (List) item.extra) {
                        problems.add((SecurityProblemInfo) problem);
                        SecurityProblemDao.addProblemInfo((SecurityProblemInfo) problem, false);
                    }
                }
            }
        } else if (getIntent().hasExtra("unHandle_problem")) {
            // This list is only shown; no DAO add is made for it.
            problems.addAll((List<SecurityProblemInfo>) getIntent().getSerializableExtra("unHandle_problem"));
        }
        // The adapter must exist before onResume, which calls refresh.
        adapter = new ProblemAdapter();
        findViewById(ListView.class, R.id.lv_problems).setAdapter(adapter);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An app uninstalled from here (or meanwhile) leaves the list and the stored problems.
        for (Iterator<SecurityProblemInfo> it = problems.iterator(); it.hasNext(); ) {
            SecurityProblemInfo problem = it.next();
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that exception is the sign to drop the problem.
                getPackageManager().getPackageInfo(problem.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Iterator.remove drops the entry without a ConcurrentModificationException while
                // the loop continues.
                it.remove();
                SecurityProblemDao.removeProblemInfo(problem, false);
            }
        }
        refresh();
    }

    private void refresh() {
        // For example, 3 problems format the problems text with 3, and an empty list shows the
        // all-handled text.
        findViewById(TextView.class, R.id.tv_result_count).setText(problems.isEmpty()
                ? ResourceUtil.getString(R.string.scan_result_all_handled)
                : String.format(ResourceUtil.getString(R.string.scan_result_problems), problems.size()));
        adapter.notifyDataSetChanged();
    }

    private void uninstall(SecurityProblemInfo problem) {
        // ACTION_DELETE with a package: URI asks the system to uninstall the app; nothing changes
        // here until onResume finds the package gone.
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + problem.packageName)));
    }

    private void ignore(SecurityProblemInfo problem) {
        // Removed from storage and from the list together, then the count and the rows are
        // redrawn.
        SecurityProblemDao.removeProblemInfo(problem, false);
        problems.remove(problem);
        refresh();
    }

    @Override
    public void onBackPressed() {
        finishToMain();
    }

    class ProblemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return problems.size();
        }

        @Override
        public Object getItem(int position) {
            return problems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are reused, so every field and both listeners are set again below for the
                // current problem.
                convertView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_problem_item, parent, false);
            }
            final SecurityProblemInfo problem = problems.get(position);
            ((ImageView) convertView.findViewById(R.id.iv_app_icon)).setImageDrawable(IconUtils.getPackageIcon(problem.packageName));
            ((TextView) convertView.findViewById(R.id.tv_app_name)).setText(IconUtils.getNameByPackage(problem.packageName));
            ((TextView) convertView.findViewById(R.id.tv_virus_name)).setText(problem.virusName);
            // subType 5 is a risky app (score 7); the rest are viruses (score 8 and up).
            ((TextView) convertView.findViewById(R.id.tv_risk)).setText(problem.subType == 5 ? R.string.risk_level_risky : R.string.risk_level_virus);
            // Each listener captures this position's problem and replaces the listener left by the
            // recycled row.
            convertView.findViewById(R.id.btn_uninstall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uninstall(problem);
                }
            });
            convertView.findViewById(R.id.btn_ignore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ignore(problem);
                }
            });
            return convertView;
        }
    }
}
