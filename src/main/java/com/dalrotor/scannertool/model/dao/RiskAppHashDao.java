/*
 * Keeps the app hash codes recorded as uploaded in RiskAppHashUploaded rows. Reading selects every
 * row, logs each hash code and returns only the strings. Removing deletes the rows matching one
 * hash code and swallows any exception. Adding runs inside TaskScheduler.run and performs that
 * removal before it saves.
 */
package com.dalrotor.scannertool.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.pojo.RiskAppHashUploaded;

import java.util.ArrayList;
import java.util.List;

public class RiskAppHashDao {
	public static List<String> getRiskAppHashcodeUploadedList()
	{
		From from = new Select().from(RiskAppHashUploaded.class);
		List<RiskAppHashUploaded> appHashUploadeds = from.execute();
		List<String> retList = new ArrayList<String>();
		for(RiskAppHashUploaded appHashUploaded : appHashUploadeds)
		{
			retList.add(appHashUploaded.appHashcode);
			Logger.i("RiskAppHashcodeUploadedDAO", appHashUploaded.appHashcode);
		}
		return retList;
	}
	
	public static void removeAppHashcode(String appHashcode)
	{
		try{
			From delete = new Delete().from(RiskAppHashUploaded.class).where("appHashcode=?", appHashcode);
			// A failed delete is ignored, so addLoadedApp still goes on to save the new row.
			delete.execute();}catch(Exception ex){}
	}
	
	/**
	 * add loaded app hash code in DB
	 * @param appHashcode
	 */
	public static void addLoadedApp(final String appHashcode) {
		
		TaskScheduler.run(new Runnable() {
			
			@Override
			public void run() {
				// Deleting first means a repeated add for the same code leaves one row instead of
				// two.
				removeAppHashcode(appHashcode);
				RiskAppHashUploaded appHashUploaded = new RiskAppHashUploaded();
				appHashUploaded.appHashcode = appHashcode ;
				appHashUploaded.save() ;
			}
		});
	}

}
