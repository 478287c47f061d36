/*
 * Turns an XML document into a tree of Java objects by reflection: each element maps to a class
 * named after its tag and found under basePackage, and each matching attribute or child element is
 * passed to a setter whose name matches, ignoring case. Both build methods parse with JDOM, with
 * external entities turned off, and pass the root element to buildObject. buildObject recurses
 * into child elements that need objects of their own. basePackage is the only state and is read on
 * every class lookup, so setBasePackage should be called before build.
 */
package com.calvitro.codec.io.support;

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
 * <p>
 * Title: 根据xml文件创建各个标签对应的java对象
 * </p>
 *
 * <p>
 * Description: 处理xml的标签，它们共享一个名字空间<br>
 * 如带 "_" 前缀的属性名的方法,用来给xml标签中的content设置属性值
 *
 * </p>
 */
public class XmlObjectBuilder {

    /**
     * Package prefix for resolved classes; with the empty default, Class.forName is given the bare
     * class name.
     */
    private String basePackage = "";

    public XmlObjectBuilder() {
    }

    /**
     * 将xml输入流转换成于xml文件对应的Java对象
     * @param in java.io.InputStream
     * @return Object
     * @throws IOException
     */
    public Object build(InputStream in) throws IOException {
        SAXBuilder sb = new SAXBuilder();
        // Both SAX features are turned off before parsing, so external general and parameter
        // entities in the input are not loaded.
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc;
        Element root;
        try {
            doc = sb.build(in);
            root = doc.getRootElement();
            // A JDOMException from parsing is rethrown below as an IOException with the same
            // message, so callers see one checked exception type.
            return buildObject(root);
        } catch (JDOMException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 将xml文件转换成于xml文件对应的Java对象
     * @param remoteFile URL
     * @return Object
     * @throws IOException
     */
    public Object build(URL remoteFile) throws IOException {
        SAXBuilder sb = new SAXBuilder();
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc;
        Element root;
        try {
            doc = sb.build(remoteFile);
            root = doc.getRootElement();
            return buildObject(root);
        } catch (JDOMException e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * 递归创建与xml标签对应的java对象，根据标签的属性名和标签的所有子标签的标签名寻找相应的set方法，
     * 利用反射来调用这个set方法，来创建该标签下对应的所有java对象。在使用这个方法对xml文件解析之前，应该先调用
     * 方法setBasePackage，设置要和xml文件相对应的类集合的包名。
     * @param root Element 将要被解析的xml文档的根标签
     * @throws IOException
     * @return Object
     */
    private Object buildObject(Element root) throws IOException {
        Object obj = null;
        String className = null;
        try {
            Namespace ns = root.getNamespace();
            // The first candidate class name is the capitalized tag name plus Impl, qualified with
            // basePackage and a dot unless basePackage is empty.
            className = new StringBuffer().append(StringUtil.capitalize(root.
                    getName())).append("Impl").toString();
            Class cl = null;
            java.lang.reflect.Method method;
            try {
                if (!basePackage.equalsIgnoreCase("")) {
                    cl = Class.forName(new StringBuffer().append(basePackage).
                                       append(".")
                                       .append(className).toString());
                } else {
                    cl = Class.forName(className);
                }
            } catch (ClassNotFoundException e) {
                // When the Impl class is missing, the TypeImpl suffix is tried. A second
                // ClassNotFoundException goes to the outer catch, whose message names the TypeImpl
                // class.
                className = new StringBuffer().append(StringUtil.capitalize(root.
                        getName())).append("TypeImpl").toString();
                if (!basePackage.equalsIgnoreCase("")) {
                    cl = Class.forName(new StringBuffer().append(basePackage).
                                       append(".")
                                       .append(className).toString());
                } else {
                    cl = Class.forName(className);
                }
            }

            // newInstance needs an accessible no-argument constructor; a failure becomes an
            // IOException below.
            obj = cl.newInstance();
            List attributes = root.getAttributes();

            java.lang.reflect.Method[] methods = cl.getMethods();

            // Keys are upper-cased names of public setters, inherited ones included, so lookups
            // ignore case: attribute fontsize and method setFontSize both give SETFONTSIZE. If
            // several setters share a key, only the one getMethods returns last is kept.
            HashMap methodsMap = new HashMap();

            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().startsWith("set")) {
                    methodsMap.put(methods[i].getName().toUpperCase(), methods[i]);
                }
            }

            for (Iterator it = attributes.iterator(); it.hasNext(); ) {
                Attribute attr = (Attribute) it.next();
                // Only attributes in the element's own namespace or in no namespace are applied;
                // any attribute without a matching setter is skipped.
                if (attr.getNamespace().equals(ns) ||
                    attr.getNamespace().equals(Namespace.NO_NAMESPACE)) {
                    String methodName = new StringBuffer().append("set").
                            append(StringUtil.capitalize(attr.getName())).toString();

                    method = (java.lang.reflect.Method) methodsMap.get(methodName.toUpperCase());
                    if (method != null) {
                        Class[] params = method.getParameterTypes();

                        // Only the first parameter type is used: DataTypeMapping.convertValue
                        // turns the attribute string into that type before the call.
                        Class param = params[0];
                        Object o1 = DataTypeMapping.convertValue(attr.getValue(), param);
                        method.invoke(obj, new Object[] {o1});
                    }
                }
            }

            List children = root.getChildren();
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                Element e = (Element) it.next();
                // Each child element in scope goes to the setter named after its tag, so repeated
                // children with one tag call the same setter once each, in document order.
                if (e.getNamespace().equals(ns) ||
                    e.getNamespace().equals(Namespace.NO_NAMESPACE)) {
                    String methodName = new StringBuffer().append("set").
                            append(StringUtil.capitalize(e.getName())).
                            toString();

                    method = (java.lang.reflect.Method) methodsMap.get(methodName.toUpperCase());

                    if (method != null) {
                        Class[] params = method.getParameterTypes();

                        Class param = params[0];
                        String paramName = param.getName();
                        Object o1;
                        // A child with no child elements is converted from its text when
                        // StringUtil.isSimpleType accepts the parameter type. Any other child is
                        // built recursively, and its class comes from the child's own tag name,
                        // not from the setter's parameter type.
                        if (e.getChildren().size() == 0 &&
                            StringUtil.isSimpleType(paramName)) {
                            o1 = DataTypeMapping.convertValue(e.getText(), param);
                        } else {
                            o1 = buildObject(e);
                        }
                        method.invoke(obj, new Object[] {o1});
                    }
                }
            }

            // The element's own text goes to a setter named set_ plus the capitalized tag name
            // plus Text; for tag label the key is SET_LABELTEXT. It is called only when the
            // element has no child elements.
            String methodName = new StringBuffer().append("set_").
                                 append(StringUtil.
                                        capitalize(root.getName())).
                                 append("Text").
                                 toString();
            method = (java.lang.reflect.Method) methodsMap.get(methodName.toUpperCase());
            if (method != null && root.getChildren().size() == 0) {

                Class[] params = method.getParameterTypes();

                Class param = params[0];
                String paramName = param.getName();
                Object o1 = DataTypeMapping.convertValue(root.getText(), param);
                method.invoke(obj, new Object[] {o1});
            }

        } catch (ClassNotFoundException e) {
            // Each reflection failure is rethrown as an IOException whose message names the class
            // or the original exception.
            throw new IOException(new StringBuffer().append("Can not find the class: ").
                                  append(className).
                                  append(
                    "   in the appointed path.").
                                  toString());
        } catch (InstantiationException e) {
            throw new IOException(new StringBuffer().append("Can not new a instance for class: ").
                                  append(className).
                                  toString());
        } catch (IllegalAccessException e) {
            throw new IOException(new StringBuffer().append("Can not find class: ").
                                  append(className).
                                  toString());
        } catch (IllegalArgumentException e) {
            throw new IOException(new StringBuffer().append("error:").append(e).
                                  toString());
        } catch (InvocationTargetException e) {
            throw new IOException(new StringBuffer().append("error:").append(e).
                                  toString());
        }

        // obj is non-null here, because every failure path above throws.
        return obj;
    }

    /**
     * The new value is used by the next build call, including the class lookups for nested
     * elements.
     */
    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    public String getBasePackage() {
        return this.basePackage;
    }

    public static void main(String[] args) {
    }
}
