/*
 * Turns an object into an XML tree by reflecting on its public getters, then writes it with a
 * two-space indent and gb2312 encoding, either to a stream or to a string. Both entry points build
 * the tree through toElement, which recurses into values returned by indexed getters.
 */
package com.calvitro.app.codec.serial;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ObjectSerializer {

	
	
	/**
	 * 将一个对象的内容直接以XML的形式输出到OutputStream
	 * 
	 * @param obj
	 * @param outputStream
	 * @throws IOException
	 */
	public void serialize(Object obj,OutputStream outputStream) throws IOException {
		writeTo(obj,outputStream);
	}
	
	
	public String serialize(Object obj) throws IOException{
		Element el=toElement(obj);
		Document doc=new Document(el);
		XMLOutputter out=new XMLOutputter("  ",true,"gb2312");		
		return out.outputString(doc);
		
	}

	private void writeTo(Object obj,OutputStream outputStream) throws IOException {
		
		
		Element el=toElement(obj);
		Document doc=new Document(el);
		
		XMLOutputter out=new XMLOutputter("  ",true,"gb2312");		
		out.output(doc,outputStream);
		
	}

	private Element toElement(Object obj) throws IOException{
		Class cls=obj.getClass();
		
		String className=NameUtils.uncapitalize(cls.getName());
		
		int pos=-1;
		
		// The element name is the class name cut at the first TypeImpl, or else at the first Impl,
		// keeping only the part after the last dot; for example, a.b.OrderTypeImpl becomes Order.
		if((pos=className.indexOf("TypeImpl"))!=-1){//去掉TypeImpl后缀
			className=className.substring(0,pos);
		}
		
		if((pos=className.indexOf("Impl"))!=-1){//去掉Impl后缀
			className=className.substring(0,pos);
		}
		
		
		String elName=className;
		pos=elName.indexOf(".");
		while(pos!=-1){
			elName=elName.substring(pos+1);
			pos=elName.indexOf(".");
		}
		
		Element el=new Element(elName);
		
		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {

			Method m = methods[i];
			
			

			// Skipping getClass keeps a class attribute off every element; names beginning with
			// get_$ are also ignored.
			if (m.getName().startsWith("get") 
					&& !m.getName().equals("getClass")	
					&& !m.getName().startsWith("get_$")) {

				try {

					
					Object val = null;
					Object val2 = null;
					try{
						val = m.invoke(obj);
					}catch(Exception e1){//如果是有参数的get方法,例如getXX(int nIndex)
						
						// A getter that fails with no arguments is retried with 1, 2, 3 and so on
						// until it returns null. Each non-null result becomes a nested child
						// element, and val keeps the last one.
						int nIndex=1;
						Object arg = null;
						
						
						do{							
							arg=Integer.valueOf(Integer.toString(nIndex));							
							val2= m.invoke(obj, arg);
							nIndex++;
							
							if(val2!=null){
								val=val2;
								el.addContent(toElement(val));
							}
						}while(val2!=null);
						
						
						
					}
					

					String methodName = NameUtils.uncapitalize(m.getName()
							.substring(3));

					// Only values whose class is in java.lang are written as text; other values
					// from no-argument getters are left out.
					if (val != null
							&& val.getClass().getName().startsWith("java.lang.")) {

						String mName=m.getName();
						// The letter after get picks the form: getname gives a child element
						// called name, and getName gives an attribute called name.
						byte b=(byte)mName.toCharArray()[3];
						if(b>='a' && b<='z'){//小写,是普通元素
							
							Element sub=new Element(methodName);
							sub.addContent(val.toString());
							el.addContent(sub);

						}else{//属性
							// Falls back to setAttribute when the JDOM library in use has no
							// addAttribute method.
							try {
								el.addAttribute(methodName, val.toString());
							} catch (NoSuchMethodError e) {
								el.setAttribute(methodName, val.toString());
							}							
						}

						
					}

				} catch (IllegalAccessException e) {
					// Reflection failures surface as an IOException that carries only the message.
					throw new IOException(e.getMessage());
				} catch (InvocationTargetException e) {
					throw new IOException(e.getMessage());
				}

			}

		}
		
		
		return el;
		
	}
	
	
}
