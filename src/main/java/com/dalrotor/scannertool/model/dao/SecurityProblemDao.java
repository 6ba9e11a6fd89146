/*
 * Stores SecurityProblemInfo rows, matched by packageName whenever they are deleted. Reads return
 * a fresh list that comes back empty instead of throwing when the select fails. Add and remove
 * either do their work at once on the calling thread or hand it to TaskScheduler.run. An add
 * deletes the package's earlier rows before saving the given object, so it replaces them.
 */
package com.dalrotor.scannertool.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;

import java.util.ArrayList;
import java.util.List;

public class SecurityProblemDao {
	public static List<SecurityProblemInfo> getUnHandleProblem()
	{
		// The list is built before the query, so a caught failure still returns an empty, non-null
		// list.
		List<SecurityProblemInfo> retList = new ArrayList<SecurityProblemInfo>();
		try
		{
			From from = new Select().from(SecurityProblemInfo.class);
			List<SecurityProblemInfo> problemInfos = from.execute();
			retList.addAll(problemInfos);
		}
		catch(Exception ex){}
		catch(Throwable th){}
		return retList;
		
	}
	
	/**
	 * If immediately is true, delete and save run on the calling thread; if false, both are
	 * deferred to TaskScheduler in the same order.
	 */
	public static void addProblemInfo(final SecurityProblemInfo securityProblemInfo,boolean immediately) {
		if(immediately)
		{
			deleteProblemInfo(securityProblemInfo);
			saveProblemInfo(securityProblemInfo);
		}
		else
		{TaskScheduler.run(new Runnable() {
		
			@Override
			public void run() {
				deleteProblemInfo(securityProblemInfo);
				saveProblemInfo(securityProblemInfo);
			}
		});}
	}
	
	public static void removeProblemInfo(final SecurityProblemInfo securityProblemInfo,boolean immediately) {
		if(immediately)
		{
			deleteProblemInfo(securityProblemInfo);
		}
		else
		{

		TaskScheduler.run(new Runnable() {
			
			@Override
			public void run() {
				deleteProblemInfo(securityProblemInfo);
			}
		});
		}
	}

	private static void saveProblemInfo(
			final SecurityProblemInfo securityProblemInfo) {
		
				securityProblemInfo.save() ;
	}

	private static void deleteProblemInfo(
			final SecurityProblemInfo securityProblemInfo) {
		try{
			// The match is on packageName only, so every stored problem for that package is
			// removed, not just the one passed in.
			From delete = new Delete().from(SecurityProblemInfo.class).where("packageName=?", securityProblemInfo.packageName);
			delete.execute();}catch(Exception ex){}
	}
}
