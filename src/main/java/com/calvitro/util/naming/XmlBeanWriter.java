/*
 * Serializes an object to XML by walking its public getters: toElement names the element after the
 * object's class and turns each getter result into an attribute, a child element or the element
 * text, recursing for indexed getters. write sends the resulting document to a stream and
 * toXmlString returns it as a string, both with two-space indentation, newlines and gb2312
 * encoding. Getter values whose class is outside java.lang are not written by the no-argument
 * path.
 */
package com.calvitro.util.naming;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * 通过 getter 把对象写成 XML
 */
public class XmlBeanWriter{
	/**
	 * 输出对象到指定输出流
	 */
	public void write(Object obj, OutputStream out) throws IOException {
	    writeOutput(obj, out);
	}
	public String toXmlString(Object obj) throws IOException {
	    Element element = toElement(obj);
	    Document doc = new Document(element);
	    // Arguments are the indent string, whether to add newlines, and the encoding named in the
	    // XML declaration.
	    XMLOutputter outputter = new XMLOutputter("  ", true, "gb2312");
	
	    return outputter.outputString(doc);
	}
	private void writeOutput(Object obj, OutputStream out) throws IOException {
	    Element element = toElement(obj);
	    Document doc = new Document(element);
	    XMLOutputter outputter = new XMLOutputter("  ", true, "gb2312");
	    outputter.output(doc, out);
	}
	private Element toElement(Object obj) throws IOException {
	    Class clazz = obj.getClass();
	    // For a class com.x.OrderTypeImpl the name is cut at the first "TypeImpl" to com.x.Order,
	    // the Impl check then finds nothing, and the loop below keeps only the text after the last
	    // dot.
	    String className = NameUtils.uncapitalize(clazz.getName());
	    int index = -1;
	
	    if ((index = className.indexOf("TypeImpl") )!=-1) {
	        className = className.substring(0, index);
	    }
	    if ((index = className.indexOf("Impl") )!=-1) {
	        className = className.substring(0, index);
	    }
	
	    String simpleName = className;
	    while ((index = simpleName.indexOf("."))!=-1) {
	        simpleName = simpleName.substring(index + 1);
	    }
	
	    Element element = new Element(simpleName);
	    Method[] methods = clazz.getMethods();
	    for (int i = 0; i < methods.length; i++) {
	        Method method = methods[i];
	
	        // getClass is excluded so every object does not emit its Class; names starting with
	        // get_$ are skipped entirely.
	        if (!method.getName().startsWith("get") || method.getName().equals("getClass") ||
	            method.getName().startsWith("get_$")) {
	            continue;
	        }
	
	        try {
	            Object value = null;
	            Object nextValue = null;
	            try {
	                //获取值
	                value = method.invoke(obj, new Object[] {  });
	            }
	            catch (Exception e) {
	                //获取的方法必须有参数 可能是重复的名字 或后面加数字
	                Object indexArg = null;
	                int counter = 1;
	                // A getter that fails with no arguments is retried as an indexed getter with
	                // 1, 2, 3 and so on; each non-null result becomes a nested child element, the
	                // loop stops at the first null, and value ends as the last item found.
	                do {
	                    indexArg = Integer.valueOf(Integer.toString(counter));
	                    nextValue = method.invoke(obj, new Object[] { indexArg });
	                    counter++;
	                    if ((nextValue != null)){
	                    value = nextValue;
	                    element.addContent(toElement(value));
	                    }
	                }while(nextValue != null);
	            }
	            
	            //由 getter 名得到属性名
	            String propertyName =NameUtils.uncapitalize(method.getName().substring(3))  ;
	
	            if (value != null) {
	                // Only values whose class is in java.lang, such as String or Integer, are
	                // written here; other objects from no-argument getters produce no output.
	                if (value.getClass().getName().startsWith("java.lang.")) {
	                    String methodName = method.getName();
	
	                    // A get_ getter supplies the element's text, but only while no child
	                    // element has been added yet, so its effect depends on the order
	                    // getMethods returns.
	                    if (methodName.startsWith("get_")) {
	                        if (element.getChildren().size() == 0) {
	                            element.setText(value.toString());
	                        }
	                    }
	                    else {
	                        byte firstChar = (byte) methodName.toCharArray()[3];
	
	                        // The case of the character after "get" decides the form: getname
	                        // yields a <name> child element, while getName yields a name
	                        // attribute.
	                        if ((firstChar >= 'a') && (firstChar <= 'z')) {
	                            Element childElement = new Element(propertyName);
	                            childElement.addContent(value.toString());
	                            element.addContent(childElement);
	                        }
	                        else {
	                            try {
	                                element.setAttribute(propertyName, value.toString());
	                            }
	                            catch (NoSuchMethodError e) {
	                                // Fallback for a JDOM Element that offers addAttribute instead
	                                // of setAttribute at runtime.
	                                element.addAttribute(propertyName, value.toString());
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        catch (IllegalArgumentException e) {
	            // An argument mismatch, including one from the indexed retry, skips this getter
	            // instead of failing the whole object.
	            continue;
	        }
	        catch (IllegalAccessException e) {
	            throw new IOException(e.getMessage());
	        }
	        catch (InvocationTargetException e) {
	            throw new IOException(e.getMessage());
	        }
	    }
	
	    return element;
	}

}
