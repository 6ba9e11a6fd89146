/*
 * Runs one Wi-Fi check picked by the action type passed in: encryption, DNS, ARP or HTTPS hook,
 * each through WifiHelper. The outcome goes into result, which getResponseResult reports as clean
 * next to a start or finish label. run() reports start and update before the check and finish
 * after it. For the encryption check, it then records the current BSSID and SSID through
 * WifiInfoDao on a background task.
 */
package com.dalrotor.scannertool.scan.action;

import android.content.Context;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.model.dao.WifiInfoDao;
import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.util.WifiHelper;

/**
 * checking Wifi is security
 *
 */
public class WifiSecurityScanAction extends ScanAction {
    private Context appContext = ApplicationEx.getInstance().getApplicationContext();
    private WifiHelper wifiHelper;
    /**
     * Starts true, so a type with no check in run(), or a result read before the check finishes,
     * reports clean.
     */
    private boolean result = true;
    public WifiSecurityScanAction(ScanActionType type, ScanListener listener) {
        super(listener);
        this.actionType = type;
        wifiHelper = new WifiHelper(appContext);
        // The cast happens before the multiplication, so only whole seconds remain. For example, a
        // random value of 0.6 gives 2.2, then 2, then 2000; the only possible values are 1000 and
        // 2000.
        delay = (long)(Math.random()*2+1)*1000;    //如果状况允许的话，对延时增加一些干扰
    }

    @Override
    public void run() {
        responseStart();
        responseUpdated();
        switch(actionType) {
            case ACTION_WIFI_ENCRYPT: {
                int encryptionType = wifiHelper.getEncryptionType();
                // An encryption type of 0 or -1 counts as unsafe; any other value counts as
                // encrypted.
                result = encryptionType != 0 &&
                        encryptionType != -1;
                break;
            }
            case ACTION_DNS_SAFE:
                // This is the only check whose helper result is used as-is. The ARP and HTTPS
                // results below are inverted, so true from those helpers means unsafe.
                result = wifiHelper.checkDns();
                break;
            case ACTION_ARP_SAFE:
                result = !wifiHelper.checkArp();
                break;
            case ACTION_SSL_SAFE:
            	result = !wifiHelper.checkHttpsHook();
                 break;
            default:
                break;
        }
        responseFinish();
        // The record is written after responseFinish, whether or not the encryption check passed.
        if(ScanActionType.ACTION_WIFI_ENCRYPT == actionType) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // BSSID and SSID are read when the task runs, so they reflect the connection
                    // at that moment, not when the check ran.
                    WifiInfoDao.addCheckedWifiInfo(new WifiHelper(ApplicationEx.getInstance()).getBSSID(),
                            new WifiHelper(ApplicationEx.getInstance()).getSSID());
                }
            });
        }
    }

    @Override
    protected ScanResultItem getResponseResult() {
        ScanResultItem item = new ScanResultItem();
        switch(actionType) {
            case ACTION_WIFI_ENCRYPT:
                // States 1 and 2 share the start label, and states 3 and 4 get the finish label.
                // Any other state leaves the name unset. Each action type below follows the same
                // pattern.
                if(1 == state) {
                    item.name = ResourceUtil.getString(R.string.wifi_encrypt_scan_start);
                } else if(2 == state) {
                    item.name = ResourceUtil.getString(R.string.wifi_encrypt_scan_start);
                } else if(3 == state || 4 == state) {
                    item.name = ResourceUtil.getString(R.string.wifi_encrypt_scan_finish);
                }
                break;

            case ACTION_DNS_SAFE:
                if(1 == state) {
                    item.name = ResourceUtil.getString(R.string.dns_safe_scan_start);
                } else if(2 == state) {
                    item.name = ResourceUtil.getString(R.string.dns_safe_scan_start);
                } else if(3 == state || 4 == state) {
                    item.name = ResourceUtil.getString(R.string.dns_safe_scan_finish);
                }
                break;

            case ACTION_ARP_SAFE:
                if(1 == state) {
                    item.name = ResourceUtil.getString(R.string.arp_attack_scan_start);
                } else if(2 == state) {
                    item.name = ResourceUtil.getString(R.string.arp_attack_scan_start);
                } else if(3 == state || 4 == state) {
                    item.name = ResourceUtil.getString(R.string.arp_attack_scan_finish);
                }
                break;

            case ACTION_SSL_SAFE:
                if(1 == state) {
                    item.name = ResourceUtil.getString(R.string.ssl_safe_scan_start);
                } else if(2 == state) {
                    item.name = ResourceUtil.getString(R.string.ssl_safe_scan_start);
                } else if(3 == state || 4 == state) {
                    item.name = ResourceUtil.getString(R.string.ssl_safe_scan_finish);
                }
                break;
            default:
                break;
        }
        // clean comes from result in every state, so during states 1 and 2 it still holds the
        // initial true.
        item.clean = result;

        return item;
    }

}
