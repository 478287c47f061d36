package com.calvitro.report.data;

import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;

import java.io.OutputStream;
import java.sql.ResultSet;

public interface DataSourceFace {

	public int getState();

	public void setState(int value);

	public void setChartsetEncode(String source, String target, int mode);

	public void setDataSourceQueryTimeOut(int value);

	public boolean isExecSQL();

	public void execSQL(SysReportsParamsFace reportParams) throws Exception;

	public boolean SourceDataToXml(OutputStream stream) throws Exception;

	public StringBuffer SourceToXml();

	public DataSourceUserExpand getDataSourceExpandClass();

	public void loadFromResultSet(ResultSet rs);

	public void loadFromXmlFile(String fileName);
}
