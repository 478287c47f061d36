/*
 * Rebuilds bean objects from XML, using the same element, attribute and text layout that
 * BeanXmlWriter produces. Each read method parses with external entities turned off and hands the
 * root element to buildObject. buildObject maps the element name to a class, creates it, and feeds
 * attributes, child elements and text to its setters by name, recursing for nested elements.
 * packageName, when set before reading, is put in front of every class name looked up.
 */
package com.calvitro.maxreports.mapping.data;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * 把xml数据绑定到JavaBean中
 */
public class XmlBeanReader {
	/**
	 * Empty means class names are looked up unqualified.
	 */
	private String packageName = "";
	
	public Object read(InputStream xmlSource) throws IOException {
		SAXBuilder builder = new SAXBuilder();
		// 禁止解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
				Document doc = builder.build(xmlSource);
				Element root = doc.getRootElement();
				return buildObject(root);
		} catch (JDOMException ex) {
				// Only the parser's message is kept in the IOException.
				throw new IOException(ex.getMessage());
		}
	}
	
	public Object read(URL xmlSource) throws IOException {
		SAXBuilder builder = new SAXBuilder();
		// 禁止解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            Document doc = builder.build(xmlSource);
            Element root = doc.getRootElement();
            return buildObject(root);
        } catch (JDOMException ex) {
            throw new IOException(ex.getMessage());
        }
    }
	
	/**
	 * 从指定的Element生成相应的对象
	 * @param root 对应的根元素
	 * @return 生成的对象
	 * @throws IOException
	 */
	private Object buildObject(Element root) throws IOException {
		Object bean = null;
		String className = null;
		try {
			Namespace namespace = root.getNamespace();
			// 获得类的名字 
			className = new StringBuffer()
							.append(TextUtils.capitalize(root.getName()))
							.append("Impl").toString();
			// The class name is the capitalized element name plus Impl; for an element order with
			// packageName com.a the lookup is com.a.OrderImpl, then com.a.OrderTypeImpl if that is
			// missing.
			Class clazz = null;
			// 尝试加载类
			try{
				if(!packageName.equalsIgnoreCase("")){
					clazz = Class.forName(new StringBuffer().append(packageName).append(".").append(className).toString()); 
				}else{
					clazz = Class.forName(className); 
					
				}
			}catch(ClassNotFoundException e){ // 如果生成Impl名失败，尝试查找TypeImpl
				// If the TypeImpl class is missing too, this second ClassNotFoundException reaches
				// the outer handler, whose message names the TypeImpl name.
				className = new StringBuffer()
				.append(TextUtils.capitalize(root.getName()))
				.append("TypeImpl").toString();
		        // 获得类的Class
		        if(!packageName.equalsIgnoreCase("")){
		        	clazz = Class.forName(new StringBuffer().append(packageName).append(".").append(className).toString()); 
				}else{
		        	clazz = Class.forName(className); 
				}
		    }
			// Needs an accessible no-argument constructor, otherwise InstantiationException or
			// IllegalAccessException becomes an IOException.
			bean = clazz.newInstance();
			// 获得所有的属性，这里不包含子类和文本
			List attributes = root.getAttributes();
			// 获得Java bean对应的类中所定义的方法 
			Method [] methods = clazz.getMethods(); 
			HashMap map = new HashMap();
			for(int i=0;i<methods.length;i++){
				if(methods[i].getName().startsWith("set")){ // 如果以set为开头 
					// Keys are upper-cased so setter lookup ignores case; of overloaded setters
					// with the same name only the last one in getMethods order is kept.
					map.put(methods[i].getName().toUpperCase(),methods[i]);
				}
			}
			//-----------------------------------------------------------------------
			// Bean Attribute
			//-----------------------------------------------------------------------
			// 查找每一个属性，然后在Java Bean方法中选择一个匹配的方法，并通过这些方法，获得描述
			// 当前对象的属性的数据
			Iterator iAttributes = attributes.iterator();
			while(iAttributes.hasNext()){
					// 取得当前的属性
					Attribute attr = (Attribute)iAttributes.next();
					// 过滤出同个命名空间下的属性
					if(attr.getNamespace().equals(namespace)||attr.getNamespace().equals(Namespace.NO_NAMESPACE)){
						// 生成set方法的名字
						String setMethod = new StringBuffer().append("set").append(TextUtils.capitalize(attr.getName())).toString();
						// 如果Map里面包含该方法名
						Method setM = (Method)map.get(setMethod.toUpperCase());   
						// Attributes with no matching setter are skipped without error.
						if(setM!=null){
								// 通过scheme数据类型的定义生成相应的对象，把从xml中获得的属性值传给它
								// 只取第一个参数类型（不校验参数个数）
								Class [] parametersTypes = setM.getParameterTypes();
								Class param = parametersTypes[0];
								// 通过类型转换获得该方法的参数
								Object parameterIncoming = TypeMapping.convertValue(attr.getValue(),param);
								// 调用该方法
								setM.invoke(bean,new Object[]{parameterIncoming});
						}
					}
			}
			//-----------------------------------------------------------------------
			// Bean children element
			//-----------------------------------------------------------------------
			List children = root.getChildren();
			Iterator iChildren = children.iterator();
			while(iChildren.hasNext()){
				Element child = (Element)iChildren.next();
				// Children in another namespace are ignored, as attributes are above.
				if(child.getNamespace().equals(namespace)||child.getNamespace().equals(Namespace.NO_NAMESPACE)){
					// 生成set方法的名字
					String setMethod = new StringBuffer().append("set").append(TextUtils.capitalize(child.getName())).toString();
					// 如果Map里面包含该方法名
					Method setM = (Method)map.get(setMethod.toUpperCase());
					if(setM!=null){
						Class [] parametersTypes = setM.getParameterTypes();
						Class param = parametersTypes[0];
						String paramType = param.getName();
						// 如果当前的元素不存在子类，并且是简单数据类型
						Object parameterIncoming = null;
						// A leaf child bound to a simple type is converted from its text; any
						// other child, including a leaf whose setter takes a bean, is built
						// recursively, so its class comes from the child's own element name rather
						// than from the setter's parameter type.
						if(child.getChildren().size()==0&&TextUtils.isSimpleType(paramType)){
							// 强制转换类型
							parameterIncoming = TypeMapping.convertValue(child.getText(),param);
						}else{
							parameterIncoming = buildObject(child);
						}
						setM.invoke(bean,new Object[]{parameterIncoming});
					}
				}
			}
			//-----------------------------------------------------------------------
			// 设置当前元素文本内容到javabean的text属性中
			//-----------------------------------------------------------------------
			// 生成set方法的名字
			String setMethod = new StringBuffer().append("set_").append(TextUtils.capitalize(root.getName())).append("Text").toString();
			// 如果Map里面包含该方法名
			Method setM = (Method)map.get(setMethod.toUpperCase());
			// Text goes through a setter named set_ plus the element name plus Text, e.g.
			// set_OrderText for an element order, matched ignoring case, and only when the element
			// has no child elements.
			if(setM!=null&&root.getChildren().size()==0){
				Class [] parametersTypes = setM.getParameterTypes();
				Class param = parametersTypes[0];
				String paramType = param.getName();
				Object parameterIncoming = TypeMapping.convertValue(root.getText(),param);
				setM.invoke(bean,new Object[]{parameterIncoming});
			}
		} catch (ClassNotFoundException ex) {
			throw new IOException(new StringBuffer().append("Can not find the class: ").append(className).append("   in the appointed path.").toString());
		}catch (InstantiationException ex) {
				throw new IOException(new StringBuffer().append("Can not new a instance for class: ").append(className).toString());
		}catch (IllegalAccessException ex) {
				throw new IOException(new StringBuffer().append("Can not find class: ").append(className).toString());
		}catch (IllegalArgumentException ex) {
				// Raised when a converted value does not fit the setter's parameter type.
				throw new IOException(new StringBuffer().append("error:").append(ex).toString());
	    }catch (InvocationTargetException ex) {
				// An exception thrown inside a setter is reported through its toString text.
				throw new IOException(new StringBuffer().append("error:").append(ex).toString());
		}
			
		return bean;    
	}
	
	/**
	 * Must be set before read to affect lookups; it applies to every nested element too.
	 */
	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	
	public String getPackageName(){
		return this.packageName;
	}
	
	
	public static void main(String [] args){
		
	}
}
