package com.calvitro.maxdesigner.command;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamWrapper {

  private ParamTypeImpl param = null;


  private String value = "";

  public ParamWrapper(ParamTypeImpl a_Param){
    param = a_Param;
  }

  public String getName(){
    return param.getName();
  }

  public int getType(){
    return param.getType();
  }

  public String getTypeName(){
    String rc = "String";
    switch(this.param.getType()){
      case 0 :
        rc = "Integer"; break;
      case 1 :
        rc = "Float"; break;
      case 2 :
        rc = "String"; break;
      case 3 :
        rc = "Date"; break;
      case 4 :
        rc = "Arrary"; break;
    }
    return rc;
  }

  public String getDisplayName(){
    return param.getDisplayName();
  }

  public String formatValue(String value){

    String rc = value;
    switch(this.param.getType()){
      case 0 :
        rc = value; break;
      case 1 :
        rc =  value; break;
      case 2 :
        rc =  "'" + value + "'"; break;
      case 3 :
        rc =  "to_date('" + value + "','YYYY-MM-DD')"; break;
      case 4 :
        rc = value; break;
    }
    return rc;

  }

  public void setValue(String v){
    this.value = v;
  }

  public StringBuffer toXml(){

    StringBuffer reuslt = new StringBuffer("");
    reuslt.append("<Param Name=\"");
    reuslt.append(this.getName());
    reuslt.append("\" DisplayName=\"");
    reuslt.append(this.getDisplayName());
    reuslt.append("\" Type=\"");
    reuslt.append(this.getType());
    reuslt.append("\" Value=\"");
    reuslt.append(value);
    reuslt.append("\" />");

    return reuslt;
  }

}
