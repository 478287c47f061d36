/*
 * Turns a bean into XML by reflection: toElement names an element after the bean's runtime class
 * and walks its public getters, making each java.lang value a child element, an attribute or the
 * element's own text, and recursing into indexed getters for repeated children. writeDocument
 * streams the result and toXmlString returns it as a string, both with the same output settings.
 */
package com.calvitro.maxreports.mapping.data;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 *当前类把一个Bean对象写入一个XML文档中

 */
public class BeanXmlWriter {
	/**
	 * 在一个指定的输出流中输出xml
	 * @param o JavaBean对象
	 * @param output 输出流
	 * @throws IOException
	 */
	public void writeDocument(Object o,OutputStream output) throws IOException {
		write(o,output);
	}
	
	/**
	 * 把JavaBean 转换成为一个XML字符串
	 * @param o JavaBean
	 * @return XML字符串
	 * @throws IOException
	 */
	public String toXmlString(Object o) throws IOException {
		Element e = toElement(o);
		Document doc = new Document(e);
		// Two-space indent, newlines on and gb2312 as the declared encoding; write uses the same
		// settings, so both outputs match.
		XMLOutputter out = new XMLOutputter("  ",true,"gb2312");
		return out.outputString(doc);
	}

	private void write(Object o,OutputStream output) throws IOException {
		Element e = toElement(o);
		Document doc = new Document(e);
		XMLOutputter out = new XMLOutputter("  ",true,"gb2312");
		out.output(doc,output);
	}
	
	@SuppressWarnings("unchecked")
    private Element toElement(Object bean) throws IOException{
		Class clazz = bean.getClass(); 
		// 获得类的名字 
		String className = TextUtils.decapitalize(clazz.getName());
		// 把我们生成的类的名字的后面部分去掉
		int index = -1;
		// Everything from the suffix onward is cut, so com.a.OrderTypeImpl becomes com.a.Order
		// before the package part is dropped; TypeImpl is tested first because cutting at Impl
		// alone would leave Type behind.
		if((index = className.indexOf("TypeImpl"))!=-1){
			className = className.substring(0,index);
		}
		if((index = className.indexOf("Impl"))!=-1){
			className = className.substring(0,index);
		}
	
		String s = className;
		while((index = s.indexOf("."))!=-1){
			s = s.substring(index+1);
		} 
		Element result = new Element(s);
		// 获得类的Method 
		Method [] methods = clazz.getMethods(); 
		for(int i=0;i<methods.length;i++){ 
			Method method = methods[i];
			// 过滤出以get开头的方法 
			if(method.getName().startsWith("get")&&
			   !method.getName().equals("getClass") &&
			   !method.getName().startsWith("get_$")){ 
				// 如果方法属于Get方法，则调用它以获得相应属性的值 
				try {
    				Object value = null;
    				Object indexValue = null;
    				try{
    					// A getter that needs an argument throws here, and the catch then treats
    					// it as an indexed getter.
    					value = method.invoke(bean, new Object[]{});
    				}catch(Exception e){
    					// 处理数组
    					// 从1开始，直到返回null为止
    					Object indexObj = null;
    					// Calls the getter with 1, 2, 3 and so on, adding one child element per
    					// non-null result; the first null ends the loop, and an exception thrown
    					// by the getter leaves as an IOException below.
    					for(index=1;;){
    						 indexObj = new Integer(Integer.toString(index));
    						 indexValue = method.invoke(bean, new Object[]{indexObj});
 							 index ++;
 							 if(indexValue!=null){ // 说明找到，然后设置给当前的实体
 								value = indexValue;
 								result.addContent(toElement(value));
 							 }else{
 								 break;
 							 }
    					}
    				}
    				// 获得属性的名字
    				String name = TextUtils.decapitalize(method.getName().substring(3));
    				// 处理java.lang中的简单类型的值
    				if(value!=null&&value.getClass().getName().startsWith("java.lang.")) {
    					// 处理主类的text 
    					String methodName = method.getName();
    					// get_ getters carry the element's own text, kept only if no child element
    					// was added before them, and getMethods returns methods in no fixed order.
    					if(methodName.startsWith("get_")){
        					if(result.getChildren().size() == 0){
        						result.setText(value.toString());
        					}
            			}else{
            				// The character after get decides the form: ASCII a to z, as in
            				// getname, gives a child element name; anything else, as in getName,
            				// gives an attribute.
            				byte temp = (byte)methodName.toCharArray()[3];
            				if( temp >=97 && temp <=122){ //如果属性名称是小写的，说明是element的文本
            					Element e = new Element(name);
            					e.addContent(value.toString());
            					result.addContent(e);
            				}else{
            					//如果文本第一个字符是大写的，说明是属性
		    					try{
		    						result.setAttribute(name,value.toString());
		    					} catch (NoSuchMethodError nex) {
		    						// 防止不同版本的jdom的差异
                                    result.addAttribute(name,value.toString());
                                }
            				}
            			}
    				} 
    			} catch (IllegalAccessException e) { 
    				throw new IOException(e.getMessage());
			    } catch (InvocationTargetException ex) { 
				    throw new IOException(ex.getMessage());
			    }
		    } 
	    } 
		return result;
	}
}
