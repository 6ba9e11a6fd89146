/*
 * Persists server configuration as ServerConfigInfo rows holding a JSON string. Saving is handed
 * to TaskScheduler.run and saves a new object without deleting anything first. Removal deletes the
 * rows whose primaryKey column equals one fixed string.
 */
package com.dalrotor.scannertool.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.model.pojo.ServerConfigInfo;

import java.util.List;

public class ServerConfigDao {
	/**
	 * get server config 
	 * @return
	 */
	public static List<ServerConfigInfo> getConfiguration()
	{
		From from = new Select().from(ServerConfigInfo.class);
		return from.execute() ;
	}
	
	/**
	 * remove stored server config 
	 */
	public static void removeConfigurationInfo()
	{
		try{
			From delete = new Delete().from(ServerConfigInfo.class).where("primaryKey=?", "primary_key");
			// Any exception from the delete is swallowed, leaving the stored rows unchanged.
			delete.execute();}catch(Exception ex){}
	}
	
	public static void saveConfiguration(final String dataJson)
	{
		
		TaskScheduler.run(new Runnable() {
			
			@Override
			public void run() {
				ServerConfigInfo serverConfigInfo = new ServerConfigInfo();
				serverConfigInfo.dataJson = dataJson ;
				serverConfigInfo.save() ;
			}
			
		}) ;
	}
}
