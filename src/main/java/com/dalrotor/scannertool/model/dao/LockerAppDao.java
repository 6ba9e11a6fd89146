package com.dalrotor.scannertool.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.dalrotor.scannertool.model.event.ReservedC;
import com.dalrotor.scannertool.model.pojo.LockerApp;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LockerAppDao {
	/**
	 * Returns only package names, one per stored row.
	 */
	public static List<String> getLockerAppList()
	{
		From from = new Select().from(LockerApp.class);
		List<LockerApp> lockerApps = from.execute();
		List<String> retList = new ArrayList<String>();
		for(LockerApp lockerApp : lockerApps)
		{
			retList.add(lockerApp.packageName);
		}
		return retList;
	}
	
	public static void removeLockerApp(String packageName)
	{
		// Any delete failure is swallowed, so callers cannot tell whether a row was removed.
		try{
			From delete = new Delete().from(LockerApp.class).where("packageName=?", packageName);
			delete.execute();}catch(Exception ex){}
	}
	
	/**
	 * add single Locker app in DB
	 * @param packageName
	 */
	public static void addLockerApp(final String packageName) {
		// Runs on the calling thread, so a later remove queued by the caller comes after it.
		// Deleting first keeps at most one row per package; ReservedC is posted only after the save.
		removeLockerApp(packageName);
		LockerApp lockerApp = new LockerApp();
		lockerApp.packageName = packageName ;
		lockerApp.save() ;
		EventBus.getDefault().post(new ReservedC());
	}

}
