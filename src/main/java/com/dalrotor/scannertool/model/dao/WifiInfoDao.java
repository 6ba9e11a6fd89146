/*
 * Records Wi-Fi networks as BSSID and SSID pairs in WifiInfo rows. An add runs inside
 * TaskScheduler.run: it deletes any row with the same BSSID, saves the new pair and then calls
 * notifyWifiInfoChanged, so the manager is told only after the row is stored. Removal swallows any
 * exception from the delete.
 */
package com.dalrotor.scannertool.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.model.pojo.WifiInfo;

import java.util.List;

public class WifiInfoDao {
	public static List<WifiInfo> getCheckedWifiList()
	{
		From from = new Select().from(WifiInfo.class);
		return from.execute() ;
	}
	
	/**
	 * add checked wifi info
	 * @param bssid
	 * @param ssid
	 */
	public static void addCheckedWifiInfo(final String bssid,final String ssid)
	{

		
		TaskScheduler.run(new Runnable() {
			
			@Override
			public void run() {
				// The key is BSSID alone, so a new SSID for a known BSSID replaces the old row.
				removeCheckedWifiInfo(bssid);
				WifiInfo wifiInfo = new WifiInfo();
				wifiInfo.bssid = bssid ;
				wifiInfo.ssid = ssid ;
				wifiInfo.save() ;
				WifiCheckManager.getInstance().notifyWifiInfoChanged();
			}
		});
	}
	
	public static void removeCheckedWifiInfo(String bssid)
	{
		try{
			From delete = new Delete().from(WifiInfo.class).where("bssid=?", bssid);
			delete.execute();}catch(Exception ex){}
	}
}
