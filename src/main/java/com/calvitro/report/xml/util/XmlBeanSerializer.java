/*
 * Turns an object into an XML element by calling its public getters through reflection, then
 * writes the document to a stream or returns it as a string, both declaring gb2312 encoding with
 * two-space indentation. The element name comes from the class name. Getters returning java.lang
 * values become child elements or attributes, and getters that need an integer argument are called
 * repeatedly, with each non-null result nested recursively. Reflection access and invocation
 * failures are rethrown as IOException.
 */
package com.calvitro.report.xml.util;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Serializes the getter values of a bean into a JDOM XML document.
 */
public class XmlBeanSerializer {

    public void writeXml(Object obj, OutputStream out) throws IOException {
        writeTo(obj, out);
    }

    public String toXmlString(Object obj) throws IOException {
        Element root = buildElement(obj);
        Document doc = new Document(root);
        // Same formatter settings as writeTo, so both methods produce matching output.
        XMLOutputter xmlOutput = new XMLOutputter("  ", true, "gb2312");
        String rtnStr = xmlOutput.outputString(doc);
        return rtnStr;
    }

    private void writeTo(Object obj, OutputStream out)
            throws IOException {
        
        Element root = buildElement(obj);
        Document doc = new Document(root);

        XMLOutputter xmlOutput = new XMLOutputter("  ", true, "gb2312");
        xmlOutput.output(doc, out);
    }

    private Element buildElement(Object obj)
            throws IOException {
        Class thisClass = obj.getClass();
        // Only the first character is lowercased, which for a packaged name is the package's first
        // letter, not the simple class name's.
        String shortClassName = StringCaseUtil.uncapitalize(thisClass.getName());

        int lastIndex = -1;
        // Cuts at the first occurrence anywhere in the name: "com.x.OrderTypeImpl" becomes
        // "com.x.Order", and the next check removes a plain "Impl" the same way.
        lastIndex = shortClassName.indexOf("TypeImpl");
        if (lastIndex != -1) {
            shortClassName = shortClassName.substring(0, lastIndex);
        }
        lastIndex = shortClassName.indexOf("Impl");
        if (lastIndex != -1) {
            shortClassName = shortClassName.substring(0, lastIndex);
        }
        String className = shortClassName;
        // Drops everything up to the last dot, so "com.x.Order" leaves "Order", keeping the
        // class's own capital letter.
        int ndx = className.indexOf(".");
        while (ndx != -1) {
            className = className.substring(ndx + 1);
            ndx = className.indexOf(".");
        }

        Element thisElement = new Element(className);
        Method[] methods = thisClass.getMethods();
       
        for (int i = 0; i < methods.length; i++) {
            Method thisMethod = methods[i];
            // Only getters are used, excluding getClass and names starting with get_$; every other
            // method falls into the empty branch.
            if (!thisMethod.getName().startsWith("get")
                    || thisMethod.getName().equals("getClass")
                    || thisMethod.getName().startsWith("get_$")) {
            } else {
                try {
                    Object value = null;
                    Object val1 = null;
                    try {
                        // A getter that takes parameters throws here when called with none, which
                        // sends control to the indexed loop.
                        value = thisMethod.invoke(obj);
                    } catch (Exception e1) {
                        // indexed getter: call with 1, 2, ... until it returns null
                        int cnt = 1;
                        Object arg = null;
                        do {
                            // Indexes start at 1: the getter is called with 1, 2, 3 and so on,
                            // each non-null result is serialized as a nested element, and the
                            // first null ends the loop, leaving value as the last non-null result.
                            arg = Integer.valueOf(Integer.toString(cnt));
                            val1 = thisMethod.invoke(obj, arg);
                            cnt++;
                            if (val1 != null) {
                                value = val1;
                                thisElement.addContent(buildElement(value));
                            }
                        } while (val1 != null);
                    }
                    // "getName" gives "name"; a method named just "get" throws here, because
                    // uncapitalize gets an empty string.
                    String propName = StringCaseUtil.uncapitalize(thisMethod
                            .getName().substring(3));
                    // Only values whose class is in java.lang are written here; other objects
                    // returned by plain getters add nothing.
                    if ((value != null)
                            && value.getClass().getName().startsWith(
                                    "java.lang.")) {
                        //属性名首字母为小写时作为子元素，否则作为属性
		                String fName = thisMethod.getName();     
		                // The fourth character of the getter name decides: getfoo yields a child
		                // element foo holding the value, getFoo yields an attribute Foo on this
		                // element.
		                byte nn = (byte) fName.toCharArray()[3];
		                if (nn>='a' && nn<='z') {
		                	  Element itemElement = new Element(propName);
		                      itemElement.addContent(value.toString());
		                      thisElement.addContent(itemElement);
		                }else{
                        try {
                            thisElement.addAttribute(propName, value
                                    .toString());
                        } catch (NoSuchMethodError e) {
                            //addAttribute is missing in newer JDOM versions
                            thisElement.setAttribute(propName, value
                                    .toString());
                        }
                     }
                    }
                } catch (IllegalAccessException e1) {
                    // The IOException carries only the message, not the original exception as its
                    // cause.
                    throw new IOException(e1.getMessage());
                } catch (InvocationTargetException e) {
                    throw new IOException(e.getMessage());
                }

            }

        }
        return thisElement;
    }
}
