/*
 * Builds an object graph from an XML document: each element becomes an instance of a class named
 * after it, and its attributes and child elements are copied into that instance through setter
 * methods. Both load methods parse the source with a SAX builder and pass the root element to
 * buildObject. buildObject calls itself for child elements that do not map to a single converted
 * value. The packageName field, set beforehand through setPackageName, is put in front of every
 * class name looked up during a load, and TypeMapping converts text values to setter parameter
 * types.
 */
package com.calvitro.codec.serial;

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
 * 根据XML元素与属性，通过setter构建对象的工具
 */
public class BeanLoader {
  /**
   * Empty means class names are looked up without a package prefix.
   */
  private String packageName = "";

  public Object load(InputStream in) throws IOException {
    SAXBuilder builder = new SAXBuilder();
    // The parser is told not to resolve external general or parameter entities and not to fetch an
    // external DTD, so it reads only the document's own content.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    try {
      Document document = builder.build(in);
      Element root = document.getRootElement();
      return buildObject(root);
    }
    catch(JDOMException e) {
      // Parse errors are rethrown as IOException carrying only the JDOM message, not the original
      // cause.
      throw new IOException(e.getMessage());
    }
  }

  public Object load(URL url) throws IOException {
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    try {
      Document document = builder.build(url);
      Element root = document.getRootElement();
      return buildObject(root);
    }
    catch(JDOMException e) {
      throw new IOException(e.getMessage());
    }
  }

  private Object buildObject(Element element) throws IOException {
    Object bean = null;
    String className = null;
    try {
      Namespace elementNamespace = element.getNamespace();
      // The class is found by naming convention. For element "order" and package "a.b" this tries
      // "a.b.OrderImpl" first and, if that is absent, "a.b.OrderTypeImpl". A second
      // ClassNotFoundException ends in the IOException below.
      className = StringUtil.capitalize(element.getName()) + "Impl";
      Class clazz;
      try {
        if(!packageName.equalsIgnoreCase("")) {
          clazz = Class.forName(packageName + "." + className);
        }
        else {
          clazz = Class.forName(className);
        }
      }
      catch(ClassNotFoundException e) {
        className = StringUtil.capitalize(element.getName()) + "TypeImpl";
        if(!packageName.equalsIgnoreCase("")) {
          clazz = Class.forName(packageName + "." + className);
        }
        else {
          clazz = Class.forName(className);
        }
      }

      // The class needs an accessible no-argument constructor; otherwise creating the instance
      // fails and is reported as an IOException.
      bean = clazz.newInstance();
      List attributes = element.getAttributes();
      Method[] methods = clazz.getMethods();
      HashMap setters = new HashMap();

      for(int i = 0; i < methods.length; i++) {
        if(methods[i].getName().startsWith("set")) {
          // Keys are upper-cased method names, so attribute and element names match setters
          // regardless of case. Overloaded setters share one key, and only the last one returned
          // by getMethods is kept.
          setters.put(methods[i].getName().toUpperCase(), methods[i]);
        }
      }

      for(Iterator attrIterator = attributes.iterator(); attrIterator.hasNext(); ) {
        Attribute attribute = (Attribute) attrIterator.next();

        // Attributes in any other namespace are ignored, as are attributes with no matching
        // setter.
        if(attribute.getNamespace().equals(elementNamespace)
            || attribute.getNamespace().equals(Namespace.NO_NAMESPACE)) {
          String setterName = "set" +
              StringUtil.capitalize(attribute.getName());
          Method setter = (Method) setters.get(setterName.toUpperCase());
          if(setter != null) {
            Class[] paramTypes = setter.getParameterTypes();
            Class paramType = paramTypes[0];

            Object value = TypeMapping.convertValue(attribute.getValue(), paramType);
             setter.invoke(bean, new Object[] {value});
          }
        }
      }

      List children = element.getChildren();

      for(Iterator childIterator = children.iterator(); childIterator.hasNext(); ) {
        Element child = (Element) childIterator.next();

        if(child.getNamespace().equals(elementNamespace)
            || child.getNamespace().equals(Namespace.NO_NAMESPACE)) {
          String setterName = "set" +
              StringUtil.capitalize(child.getName());
          Method setter = (Method) setters.get(setterName.toUpperCase());

          if(setter != null) {
            Class[] paramTypes = setter.getParameterTypes();
            Class paramType = paramTypes[0];
            String paramTypeName = paramType.getName();
            Object value;

            // A child with no element children whose setter takes a java.lang type or a primitive
            // gets its text converted. Anything else is built recursively as its own bean.
            if(child.getChildren().size() == 0 &&
               StringUtil.isBuiltinType(paramTypeName)) {
              value = TypeMapping.convertValue(child.getText(), paramType);
            }
            else {
              value = buildObject(child);
            }

            setter.invoke(bean, new Object[] {value});
          }
        }
      }

      // Text content of a leaf element goes to a setter named like set_PriceText for element
      // "price", matched regardless of case.
      String setterName = "set_" + StringUtil.capitalize(element.getName()) +
          "Text";
      Method setter = (Method) setters.get(setterName.toUpperCase());
      if(setter != null && element.getChildren().size() == 0) {
        Class[] paramTypes = setter.getParameterTypes();
        Class paramType = paramTypes[0];
        String paramTypeName = paramType.getName();
        Object value=TypeMapping.convertValue(element.getText(), paramType);
        setter.invoke(bean, new Object[]{value});
      }
    }
    catch(ClassNotFoundException e) {
      // Reflection failures are turned into IOException, so callers see a single checked exception
      // type.
      throw new IOException("Can not find the class: " + className +
                            "   in the appointed path.");
    }
    catch(InstantiationException e) {
      throw new IOException("Can not new a instance for class: " + className);
    }
    catch(IllegalAccessException e) {
      throw new IOException("Can not find class: " + className);
    }
    catch(IllegalArgumentException e) {
      throw new IOException("error:"+e);
    }
    catch(InvocationTargetException e) {
      throw new IOException("error:"+e);
    }

    return bean;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public static void main(String[] args) {
  }


}
