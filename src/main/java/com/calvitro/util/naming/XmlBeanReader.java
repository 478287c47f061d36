/*
 * Builds an object tree from an XML document by reflection. read parses the input with JDOM and
 * hands the root to parseElement, which picks an implementation class from the element name,
 * instantiates it and calls its setters. Attributes and leaf children are converted from text by
 * TypeMapper, while other children are parsed recursively into nested objects and passed to the
 * matching setter. Only attributes and children in the element's own namespace or in no namespace
 * are used. The packageName field, set before reading, prefixes every class lookup.
 */
package com.calvitro.util.naming;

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

public class XmlBeanReader {
	// the all classes in this package should be impled by impl class with a suffix 'Impl' 
	private String packageName="";
	
	/**
	 * The whole stream is parsed before any object is built, so a malformed document yields no
	 * partial result; the returned object is the one built for the root element.
	 */
	public Object read(InputStream input) throws IOException {
	    SAXBuilder builder = new SAXBuilder();
	    // These two features stop the parser from resolving external general and parameter
	    // entities, so declared entities are not fetched from outside the document.
	    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    try {
	        Document doc = builder.build(input);
	        Element root = doc.getRootElement();
	        return parseElement(root);
	    } catch (JDOMException e) {
	        // Only the parser's message survives in the IOException; the JDOMException is not
	        // attached as its cause.
	        throw new IOException(e.getMessage());
	    }
	}
	
	/**
	 * Same steps as the stream variant, with the parser reading the document from the URL.
	 */
	public Object read(URL url) throws IOException {
	    SAXBuilder builder = new SAXBuilder();
	    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    try {
	        Document doc = builder.build(url);
	        Element root = doc.getRootElement();
	        return parseElement(root);
	    } catch (JDOMException e) {
	        throw new IOException(e.getMessage());
	    }
	}
	
	private Object parseElement(Element element) throws IOException {
	    Object result = null;
	    String className = null;
	    try {
	        Namespace namespace = element.getNamespace();
	        
			// For <order> with packageName "com.x", the first lookup is com.x.OrderImpl; with an
			// empty packageName it is OrderImpl in the default package.
			className=NameUtils.capitalize(element.getName())+"Impl";
			Class clazz;
			try {
				if(!packageName.equalsIgnoreCase("")){
					clazz = Class.forName(packageName+"."+className );
				}
				else{
					clazz = Class.forName(className);
				}
			} catch (ClassNotFoundException e) {
				// If the Impl class is absent, a second lookup tries the TypeImpl suffix, e.g.
				// com.x.OrderTypeImpl; if that also fails, the ClassNotFoundException reaches the
				// outer catch with className holding this second name.
				className=NameUtils.capitalize(element.getName())+"TypeImpl";
				if(!packageName.equalsIgnoreCase("")){
					clazz = Class.forName(packageName+"."+className );
				}
				else{
					clazz = Class.forName(className);
				}
			}
	
	        // Needs an accessible no-argument constructor; otherwise InstantiationException or
	        // IllegalAccessException is turned into an IOException below.
	        result = clazz.newInstance();
	        List attributes = element.getAttributes();
	        Method[] methods = clazz.getMethods();
	        HashMap setterMap = new HashMap();
	        for (int i = 0; i < methods.length; i++) {
	            if (methods[i].getName().startsWith("set")) {
	                // Keys are upper-cased so names match setters regardless of case, e.g. "setId"
	                // and "setID" both become SETID; among public set methods whose names differ
	                // only in case or that are overloaded, the one put last wins.
	                setterMap.put(methods[i].getName().toUpperCase(), methods[i]);
	            }
	        }
	
	        Attribute attribute;
	        Iterator attributeIterator = attributes.iterator();
	
	        while (attributeIterator.hasNext()) {
	            attribute = (Attribute) attributeIterator.next();
	            // Attributes qualified with some other namespace are skipped; unqualified ones are
	            // accepted even when the element itself has a namespace.
	            if (!attribute.getNamespace().equals(namespace) &&
	                !attribute.getNamespace().equals(Namespace.NO_NAMESPACE)) {
	                continue;
	            }
				String setterName="set"+NameUtils.capitalize(attribute.getName());
				
				Method setter = (Method) setterMap.get(setterName.toUpperCase());
	
	            if (setter != null) {
	                Class[] paramTypes = setter.getParameterTypes();
	                Class paramType = paramTypes[0];
	                // The attribute text is converted to the setter's first parameter type before
	                // the reflective call; attributes with no matching setter are ignored.
	                Object value = TypeMapper.parseValue(attribute.getValue(), paramType);
	                setter.invoke(result, new Object[] { value });
	            }
	
	        }
	
	        Element child;
	        List children = element.getChildren();
	        Iterator childIterator = children.iterator();
	        while (childIterator.hasNext()) {
	            child = (Element) childIterator.next();
	            if (!child.getNamespace().equals(namespace) &&
	                !child.getNamespace().equals(Namespace.NO_NAMESPACE)) {
	                continue;
	            }
	
				String setterName="set"+NameUtils.capitalize(child.getName());
				Method setter = (Method) setterMap.get(setterName.toUpperCase());
	            if (setter != null) {
	                Class[] paramTypes = setter.getParameterTypes();
	                Class paramType = paramTypes[0];
	                String paramTypeName = paramType.getName();
	                Object value = null;
	
	                // A child with no element children whose setter takes a type accepted by
	                // NameUtils.isJavaType is converted from its text; any other child becomes a
	                // nested object through recursion, which needs its own Impl or TypeImpl class.
	                if ((child.getChildren().size() == 0) && NameUtils.isJavaType(paramTypeName)) {
	                    value = TypeMapper.parseValue(child.getText(), paramType);
	                }
	                else {
	                    value = parseElement(child);
	                }
	
	                setter.invoke(result, new Object[] { value });
	            }
	        }
	
	        // text of a leaf element goes to set_<Name>Text
	        String setterName = "set_"+NameUtils.capitalize(element.getName())+"Text";
	        Method setter = (Method) setterMap.get(setterName.toUpperCase());
	
	        // Applies only when the element has no child elements; for <price
	        // currency="EUR">12</price> a method named set_PriceText receives "12" converted to
	        // its parameter type.
	        if ((setter != null) && (element.getChildren().size() == 0)) {
	            Class[] paramTypes = setter.getParameterTypes();
	
	            Class paramType = paramTypes[0];
	            String paramTypeName = paramType.getName();
	            Object value = TypeMapper.parseValue(element.getText(), paramType);
	            setter.invoke(result, new Object[] { value });
	        }
	    }
	    catch (ClassNotFoundException e) {
	        // Each reflection failure is rethrown as IOException so callers handle one exception
	        // type; the message carries the class name being looked up or built.
	        throw new IOException("Can not find the class: " + className + "   in the appointed path.");
	    }
	    catch (InstantiationException e) {
	        throw new IOException("Can not new a instance for class: " + className);
	    }
	    catch (IllegalAccessException e) {
	        throw new IOException("Can not find class: " + className);
	    }
	    catch (IllegalArgumentException e) {
	        throw new IOException("error:" + e);
	    }
	    catch (InvocationTargetException e) {
	        throw new IOException("error:" + e);
	    }
	    return result;
	}

	 /**
	  * Must not be null, since parseElement calls equalsIgnoreCase on it; an empty string means
	  * classes are looked up without a package prefix, and the value applies to later read calls.
	  */
	 public void setPackageName(String packageName){
		this.packageName=packageName;
	}	
	public String getPackageName(){
		return packageName;
	}	
	
	public static void main(String[] args) {
	}
}
