/*
 * Reads and adds IllegalAccessInfo rows through ActiveAndroid. The read selects every row on the
 * calling thread. An add is handed to TaskScheduler.run, saves a new row stamped with the current
 * time and then posts IllegalAccessChangedEvent on the default EventBus.
 */
package com.dalrotor.scannertool.model.dao;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.model.event.IllegalAccessChangedEvent;
import com.dalrotor.scannertool.model.pojo.IllegalAccessInfo;
import de.greenrobot.event.EventBus;

import java.util.List;

public class IllegalAccessInfoDao {
	public static List<IllegalAccessInfo> getIllegalAccessInfoList()
	{
		From from = new Select().from(IllegalAccessInfo.class);
		return from.execute() ;
	}
	
	/**
	 * add single illegal access info
	 * @param packageName
	 */
	public static void addIllegalAccessInfo(final String packageName)
	{
		TaskScheduler.run(new Runnable() {
			
			@Override
			public void run() {
				IllegalAccessInfo illegalAccessInfo = new IllegalAccessInfo();
				illegalAccessInfo.packageName = packageName;
				illegalAccessInfo.timeStamp = System.currentTimeMillis();
				// Nothing is deleted first, so repeated calls for one package add one row each.
				illegalAccessInfo.save() ;
				EventBus.getDefault().post(new IllegalAccessChangedEvent());
			}
		});
	}
}
