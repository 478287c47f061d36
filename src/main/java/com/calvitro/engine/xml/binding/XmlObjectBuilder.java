/*
 * Turns an XML document into a tree of objects by reflection, one object per element. Either parse
 * method reads the document with a SAXBuilder and hands the root element to buildObject.
 * buildObject picks a class from the element name and the configured package, creates an instance,
 * and passes each attribute, and each child element, to a setter whose name matches ignoring case.
 * Child elements become either converted text values or recursively built objects. Every parsing,
 * lookup and reflection failure reaches the caller as an IOException.
 */
package com.calvitro.engine.xml.binding;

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
 * <p>Title: XmlObjectBuilder</p>
 *
 * <p>Description: A light object parse from xml</p>
 */
public class XmlObjectBuilder {

    /**Pojo classes are placed in this package*/
    private String packageName = "";

    public XmlObjectBuilder() {
    }

    /**
     * Create a pojo obj according to a xml Input Stream.
     * @param in InputStream
     * @throws IOException
     * @return Object
     */
    public Object parse(InputStream in) throws IOException {
        // A new SAXBuilder is made on every call, so the only state shared between parses is
        // packageName.
        SAXBuilder sb = new SAXBuilder();
        // do not resolve external entities
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            // The whole stream is read into a JDOM tree before any object is created, so malformed
            // XML fails before any class is loaded.
            Document doc = sb.build(in);
            Element root = doc.getRootElement();
            return buildObject(root);
        }
        catch (JDOMException e) {
            System.out.println(e);
            // Only the message is kept, so callers deal with a single checked exception type.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Follows the same flow as parse(InputStream), but the document is read from the URL.
     */
    public Object parse(URL url) throws IOException {
        SAXBuilder sb = new SAXBuilder();
        // do not resolve external entities
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            Document doc = sb.build(url);
            Element root = doc.getRootElement();
            return buildObject(root);
        }
        catch (JDOMException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Builds a pojo from the element: the class is "NameImpl" or "NameTypeImpl",
     * attributes and child elements are passed to the matching setters.
     * @param xmlObject Element
     * @throws IOException
     * @return Object
     */
    private Object buildObject(Element xmlObject) throws IOException {
        Object obj = null;
        String pojoClassName = null;
        try {
            Namespace ns = xmlObject.getNamespace();
            // For element "order", if NameUtil.capitalize yields "Order", with packageName "com.x"
            // the lookup tries "com.x.OrderImpl"; with an empty package, plain "OrderImpl".
            pojoClassName = NameUtil.capitalize(xmlObject.getName()) + "Impl";
            Class cls;
            try {
                if (!packageName.equalsIgnoreCase("")) {
                    cls = Class.forName(packageName + "." + pojoClassName);
                }
                else {
                    cls = Class.forName(pojoClassName);
                }
            }
            catch (ClassNotFoundException e) {
                // On failure "OrderTypeImpl" is tried next; if that also fails, the outer catch
                // reports it using this second name.
                pojoClassName = NameUtil.capitalize(xmlObject.getName()) + "TypeImpl";
                if (!packageName.equalsIgnoreCase("")) {
                    cls = Class.forName(packageName + "." + pojoClassName);
                }
                else {
                    cls = Class.forName(pojoClassName);
                }
            }

            // Requires an accessible no-argument constructor; otherwise the exception is mapped to
            // an IOException below.
            obj = cls.newInstance();
            List attrs = xmlObject.getAttributes();
            Method[] methods = cls.getMethods();

            // Keys are upper-cased setter names, so a match ignores case: attribute "id" looks up
            // "SETID" and finds setId or setID alike.
            HashMap map = new HashMap();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().startsWith("set")) {
                    // Overloaded setters share a key, so only one of them remains in the map.
                    map.put(methods[i].getName().toUpperCase(), methods[i]);
                }
            }

            //process attributes
            for (Iterator iterator = attrs.iterator(); iterator.hasNext(); ) {
                Attribute attr = (Attribute) iterator.next();
                // Only attributes or children in the element's own namespace, or in no namespace,
                // are bound; all others are skipped silently.
                if (attr.getNamespace().equals(ns) ||
                    attr.getNamespace().equals(Namespace.NO_NAMESPACE)) {
                    String setterName = "set" +
                                        NameUtil.capitalize(attr.getName());
                    Method setter = (Method) map.get(setterName.toUpperCase());
                    // Attributes with no matching setter are ignored rather than reported.
                    if (setter != null) {
                        Class[] clsparams = setter.getParameterTypes();
                        Class clsparam = clsparams[0];
                        // The string value is converted to the setter's first parameter type
                        // before the call.
                        Object param = DataMappingCache.convertValue(attr.
                                getValue(), clsparam);
                        setter.invoke(obj, param);
                    }
                }
            }

            //process subelement
            List children = xmlObject.getChildren();
            for (Iterator iterator1 = children.iterator(); iterator1.hasNext(); ) {
                Element child = (Element) iterator1.next();
                if (child.getNamespace().equals(ns) ||
                    child.getNamespace().equals(Namespace.NO_NAMESPACE)) {
                    String setterName = "set" + NameUtil.capitalize(child.
                            getName());
                    Method setter = (Method) map.get(setterName.toUpperCase());
                    if (setter != null) {
                        Class[] clsparams = setter.getParameterTypes();
                        Class clsparam = clsparams[0];
                        String paramName = clsparam.getName();
                        Object param;

                        // A child with no child elements whose setter takes a type
                        // NameUtil.isSimpleType accepts gets its text converted; anything else
                        // becomes an object.
                        if (child.getChildren().size() == 0 &&
                            NameUtil.isSimpleType(paramName)) {
                            param = DataMappingCache.convertValue(child.
                                    getText(),
                                    clsparam);
                        }
                        else {
                            // The recursion picks the class from the child's element name, not
                            // from the setter's parameter type, so the two must be compatible or
                            // invoke fails.
                            param = buildObject(child);
                        }
                        setter.invoke(obj, param);
                    }
                }
            }
        }
        catch (ClassNotFoundException e) {
            // The lookup failure from either class-name attempt ends up here, with pojoClassName
            // holding the last name tried.
            throw new IOException("Can not find the class: " + pojoClassName +
                                  "   in the appointed path.");
        }
        catch (InstantiationException in) {
            throw new IOException("Can not new a instance for class: " +
                                  pojoClassName);
        }
        catch (IllegalAccessException il) {
            throw new IOException("Can not find class: " + pojoClassName);
        }
        catch (IllegalArgumentException ir) {
            throw new IOException("error:" + ir);
        }
        catch (InvocationTargetException io) {
            throw new IOException("error:" + io);
        }

        return obj;
    }

    /**
     * Must be set before parse for the prefix to apply to the root and every nested element.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public static void main(String[] args) {
    }
}
