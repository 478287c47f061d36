/*
 * Wraps a function-type object and exposes its name, display name, message, description and result
 * type through plain getters. toXml then assembles these into one XML element. Each getter reads
 * straight from the wrapped object, so the XML reflects the object's values at the moment toXml is
 * called.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.project;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

/**
 * 函数描述器类
 */
public class FunctionDescriptor {

    //函数类型对象
    private FunctionTypeImpl function = null;

    /**
     * 构造对象
     * @param function 函数类型对象
     */
    public FunctionDescriptor(FunctionTypeImpl function) {
        this.function = function;
    }

    /**
     * 函数描述器名称
     * @return 函数描述器名称
     */
    public String getName() {
        return function.getName();
    }

    /**
     * 函数描述器显示名称
     * @return 函数描述器显示名称
     */
    public String getDisplayName() {
        return function.getDisplayName();
    }

    /**
     * 函数描述器信息
     * @return 函数描述器信息
     */
    public String getFunMessage() {
        return function.getfunMessage();
    }

    /**
     * 函数描述器描述信息
     * @return 函数描述器描述信息
     */
    public String getFunDescInfo() {
        return function.getfunDescInfo();
    }

    /**
     * 结果类型
     * @return 结果类型
     */
    public int getResultType() {
        return function.getResultType();
    }

    /**
     * 获取Xml描述，形式如下：<br>
     * <p><code>
     * &lt;Function Name="</code><code><i>名称</i></code><code>" DisplayName="</code><code><i>显示名称</i></code><code>" ResultType="</code><code><i>结果类型</i></code><code>" &gt;<br>
     * &lt;FunMessage&gt;</code><code><i>函数信息</i></code><code>&lt;/FunMessage&gt;<br>
     * &lt;FunDescInfo&gt;</code><code><i>说明文字</i></code><code>&lt;/FunDescInfo&gt;<br>
     * &lt;/Function&gt;</code></p>
     * @return 函数描述器Xml描述
     */
    public StringBuffer toXml() {
        // Values are appended exactly as the getters return them; a null string appears as the
        // text "null", and ResultType as a decimal int. Example: name "SUM", display "Sum", type 2
        // gives <Function Name="SUM" DisplayName="Sum" ResultType="2" > followed by the FunMessage
        // and FunDescInfo elements.
        StringBuffer xml = new StringBuffer("");
        xml.append("<Function Name=\"");
        xml.append(getName());
        xml.append("\" DisplayName=\"");
        xml.append(getDisplayName());
        xml.append("\" ResultType=\"");
        xml.append(getResultType());
        xml.append("\" >");
        xml.append("<FunMessage>");
        xml.append(getFunMessage());
        xml.append("</FunMessage>");
        xml.append("<FunDescInfo>");
        xml.append(getFunDescInfo());
        xml.append("</FunDescInfo>");
        xml.append("</Function>");
        return xml;
    }
}
