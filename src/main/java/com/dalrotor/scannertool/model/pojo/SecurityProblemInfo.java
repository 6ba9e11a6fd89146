/*
 * Security finding for one package, saved by ActiveAndroid in table security_problem and
 * Serializable so it can pass through Java serialization. createFromAppInfo copies a cloud scan
 * result into a new instance.
 */
package com.dalrotor.scannertool.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.cloudscan.sdk.model.LegitState;
import com.cloudscan.sdk.model.ScannedAppInfo;

import java.io.Serializable;

@Table(name = "security_problem")
public class SecurityProblemInfo extends Model implements Serializable {

    @Column(name = "packageName" , notNull = true)
    public String packageName = "";
    @Column(name = "virusName")
    public String virusName = "";

    public String apkPath = "";
    public String sourceName = "";
    public String installer = "";
    public String summary[];
    public String md5 = "";
    public String category = "";

    public int score;
    public int riskLevel;
    public boolean trusted;
    public LegitState legitState;
    public boolean ignored;
    @Column(name = "subType")
    public int subType;

    /**
     * riskLevel and subType come from the caller and the rest from appInfo; sourceName, installer,
     * trusted and ignored keep their defaults of empty strings and false.
     */
    public static SecurityProblemInfo createFromAppInfo(ScannedAppInfo appInfo, int riskLevel,int subType){
        SecurityProblemInfo securityProblemInfo = new SecurityProblemInfo();
        securityProblemInfo.packageName = appInfo.getPackageName();
        securityProblemInfo.apkPath = appInfo.getApkPath();
        securityProblemInfo.virusName = appInfo.getVirusNameInCloud();
        securityProblemInfo.score = appInfo.getScore();
        securityProblemInfo.riskLevel = riskLevel;
        securityProblemInfo.subType = subType;
        securityProblemInfo.legitState = appInfo.getLegitState();
        securityProblemInfo.summary = appInfo.getSummary();
        securityProblemInfo.category = appInfo.getCategory();
        securityProblemInfo.md5 = appInfo.getMd5();
        return securityProblemInfo;
    }

}
