/*
 * Opens a security screen from a toolbar tap, chosen by whether SecurityProblemDao reports
 * unhandled problems. If any exist, the result screen starts with those problems passed as an
 * extra; otherwise the scan screen starts. Both intents carry the same origin and return extras,
 * and the system bar is dismissed afterwards on either path.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.activity.SecurityScanActivity;
import com.dalrotor.scannertool.activity.SecurityScanResultActivity;
import com.dalrotor.scannertool.model.dao.SecurityProblemDao;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.MemoryUtil;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        List<SecurityProblemInfo> list = SecurityProblemDao.getUnHandleProblem();
        if (list.size() > 0) {
            Intent i = IntentUtil.createActivityStartIntent(context, SecurityScanResultActivity.class);
            // The list is copied into an ArrayList because putExtra takes a concrete Serializable
            // type, not a List.
            ArrayList<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>(list);
            i.putExtra("unHandle_problem", problems);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("parent_type", "安全扫描-工具栏");
            i.putExtra("back_to_main", true);
            context.startActivity(i);
        } else {
            Intent i = IntentUtil.createActivityStartIntent(context, SecurityScanActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("parent_type", "安全扫描-工具栏");
            i.putExtra("back_to_main", true);
            context.startActivity(i);
        }
        MemoryUtil.dismissSystemBar();
    }
}
