/*
 * Looks up reports and report-level parameters in a report set by name or position, wrapping each
 * hit in a ReportWrapper or ParamInfo. It also removes reports along with their files and reports
 * the version and product type. Lookups scan 1-based positions case-insensitively, and a null
 * report set makes each method return an empty result or a fixed default.
 */
package com.calvitro.designer.command2;

import com.calvitro.codec.util.LicenseConfig;
import com.calvitro.app.logging.ReportLog;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

/**
 * 加载已通过授权认证的报表文件信息
 */
public class ReportRegistry {
    private SysReportsImpl sysReports=null;
    private String sourceName=null;
    public ReportRegistry(String sourceName,Object sysReports) {
        this.sourceName=sourceName;
        this.sysReports=(SysReportsImpl)sysReports;
    }

    //通过报表名称取报表AutoClass对象
    public ReportWrapper getReport(String name){
        if (this.sysReports==null) return null;
        for (int i=1;i<=sysReports.getReports(1).get_$ReportCount();i++){
            if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(name)){
                return new ReportWrapper(sourceName,sysReports,
                                         (ReportTypeImpl)sysReports.getReports(1).getReport(i));
            }
        }
        return null;
    }

    //从报表注册表移除报表并删除其报表文件
    public boolean removeReport(String name){
        // The report is looked up first so its file name is known before the registry entry goes;
        // an unknown name returns false with nothing changed.
        ReportWrapper ret = this.getReport(name);
        if (ret==null) return false;
        for (int i=1;i<=sysReports.getReports(1).get_$ReportCount();i++){
            if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(name)){
                sysReports.getReports(1).removeReport(i);
                break;
            }
        }
        // The return value reflects only the file deletion; the registry entry is already removed
        // even if delete returns false or throws.
        String pathname=ret.getReportFileName();
        try{
            File f=new File(pathname);
            return f.delete();
        }catch (Exception caught){
            ReportLog.logMessage("delete report error:"+caught);
            return false;
        }
    }

    //按报表序号取报表AutoClass对象
    public ReportWrapper getReport(int idx){
        if (this.sysReports==null) return null;
        // Callers pass 0-based positions, so index 0 maps to the first entry, and anything outside
        // 1..count after the shift gives null.
        idx+=1;//xml起始以1为基准
        if (idx>=1 &&
            idx<=sysReports.getReports(1).get_$ReportCount()){
            return new ReportWrapper(sourceName,sysReports,
                                     (ReportTypeImpl)sysReports.getReports(1).getReport(idx));
        }
        else{
            return null;
        }
    }

    //取已注册报表总数
    public int getReportCount(){
        if (this.sysReports==null) return 0;
        return sysReports.getReports(1).get_$ReportCount();
    }

    //取指定参数名称的参数信息，未找到时返回null
    public ParamInfo getParam6(String name){
        if (this.sysReports==null) return null;
        for (int i=1;i<=sysReports.getParams(1).get_$ParamCount();i++){
            if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(name)){
                return new ParamInfo((ParamTypeImpl)sysReports.getParams(1).getParam(i));
            }
        }
        return null;
    }

    //取授权描述的版本
    public String getSysVersion(){
        if (this.sysReports==null) return "10";
        return sysReports.getSysversion();
    }

    //取报表授权信息的产品类型
    public String getProductType(){
        if (this.sysReports==null) return "probational";//没有报表文件同样是试用版
        // When LicenseConfig reports an encoded label, the stored product type is ignored and the
        // trial value is returned.
        if (!LicenseConfig.hasEncodedLabel()){
            return sysReports.getProductType();
        }
        else{
            return "probational";
        }
    }
}
