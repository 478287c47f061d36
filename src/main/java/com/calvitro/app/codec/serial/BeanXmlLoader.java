/*
 * Builds a tree of objects from an XML document by reflection. Each element's name, passed through
 * BeanNameUtil.capitalize and suffixed with "Impl" (or "TypeImpl" if that class is absent), names
 * a class, optionally qualified by packagePrefix, which is created with its no-arg constructor.
 * Attributes and child elements in the element's namespace or in no namespace are matched
 * case-insensitively to public set methods. Attribute text and simple-typed leaf children go
 * through ValueConverter, while other children are built by the same method recursively. Both load
 * overloads set up the parser the same way, and reflection and parse failures surface as
 * IOException.
 */
package com.calvitro.app.codec.serial;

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

public class BeanXmlLoader {

    /**
     * Empty means classes are looked up by bare name. Otherwise the prefix and a dot are put in
     * front, so it must be set before load is called.
     */
    private String packagePrefix = "";


    /**
     * A JDOM parse error is printed to standard output and rethrown as an IOException that carries
     * only its message.
     */
    public Object load(InputStream inputStream) throws IOException {

        SAXBuilder builder = new SAXBuilder();
        // These features turn off external general and parameter entities and loading of an
        // external DTD, so only the supplied content is parsed.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        try {

            Document document = builder.build(inputStream);

            Element rooElement = document.getRootElement();

            return this.buildBean(rooElement);

        } catch (JDOMException e) {

            System.out.println(e);

            throw new IOException(e.getMessage());

        }

    }


    /**
     * Same parser settings as the stream overload, but a parse error is not printed before it is
     * rethrown.
     */
    public Object load(URL url) throws IOException {

        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        try {

            Document document = builder.build(url);

            Element rooElement = document.getRootElement();

            return this.buildBean(rooElement);

        } catch (JDOMException e) {

            throw new IOException(e.getMessage());

        }

    }

    /**
     * For example, with prefix "com.x", an element whose capitalized name is Order is first tried
     * as com.x.OrderImpl and then as com.x.OrderTypeImpl.
     */
    private Object buildBean(Element element) throws IOException {

        Object bean = null;
        String className = null;

        try {

            Namespace namespace = element.getNamespace();

            className = new StringBuffer().append(BeanNameUtil.capitalize(element.getName())).append("Impl").toString();

            Class beanClass = null;

            try {

                if (!packagePrefix.equalsIgnoreCase("")) {

                    beanClass = Class.forName(new StringBuffer().append(packagePrefix).append(".").append(className).toString());

                } else {

                    beanClass = Class.forName(className);

                }

            } catch (ClassNotFoundException e) {
                // No "<Name>Impl" class; fall back to "<Name>TypeImpl"
                className = new StringBuffer().append(BeanNameUtil.capitalize(element.getName())).append("TypeImpl").toString();

                // If this second lookup also fails, the outer catch reports the TypeImpl name,
                // because className was already reassigned.
                if (!packagePrefix.equalsIgnoreCase("")) {

                    beanClass = Class.forName(new StringBuffer().append(packagePrefix).append(".").append(className).toString());

                } else {

                    beanClass = Class.forName(className);

                }

            }

            // The class needs an accessible no-arg constructor. Otherwise InstantiationException
            // or IllegalAccessException becomes an IOException.
            bean = beanClass.newInstance();

            List attributes = element.getAttributes();

            Method[] methods = beanClass.getMethods();


            // Keys are upper-cased method names, which makes the lookup case-insensitive.
            // Inherited public setters are included, and among overloads with the same name the
            // one seen last in getMethods wins.
            HashMap setters = new HashMap();

            for (int i = 0; i < methods.length; i++) {

                if (methods[i].getName().startsWith("set")) {

                    setters.put(methods[i].getName().toUpperCase(), methods[i]);

                }

            }

            Iterator iterator = attributes.iterator();

            while (iterator.hasNext()) {

                Attribute attribute = (Attribute) iterator.next();


                // Attributes in any other namespace are skipped, and so are child elements in
                // another namespace further down.
                if (attribute.getNamespace().equals(namespace) || attribute.getNamespace().equals(Namespace.NO_NAMESPACE)) {

                    String setterName = new StringBuffer().append("set").append(BeanNameUtil.capitalize(attribute.getName())).toString();

                    // Upper-casing both sides means an attribute named userid reaches setUserId,
                    // because both become SETUSERID.
                    Method method = (Method) setters.get(setterName.toUpperCase());

                    // An attribute with no matching setter is silently ignored.
                    if (method != null) {

                        Class[] parameterTypes = method.getParameterTypes();


                        // Only the setter's first parameter type guides the conversion.
                        Class parameterType = parameterTypes[0];

                        Object value = ValueConverter.convert(attribute.getValue(), parameterType);

                        method.invoke(bean, value);

                    }

                }

            }

            List children = element.getChildren();

            iterator = children.iterator();

            while (iterator.hasNext()) {

                Element child = (Element) iterator.next();


                if (child.getNamespace().equals(namespace) || child.getNamespace().equals(Namespace.NO_NAMESPACE)) {

                    String setterName = new StringBuffer().append("set").append(BeanNameUtil.capitalize(child.getName())).toString();

                    Method method = (Method) setters.get(setterName.toUpperCase());

                    if (method != null) {

                        Class[] parameterTypes = method.getParameterTypes();


                        Class parameterType = parameterTypes[0];

                        Object value = null;

                        String parameterTypeName = parameterType.getName();

                        // A child is converted from its text only when it has no sub-elements and
                        // the parameter type is simple. Otherwise it is built as a nested bean, so
                        // its own element name must resolve to an Impl class.
                        if (child.getChildren().size() == 0 && BeanNameUtil.isSimpleType(parameterTypeName)) {

                            value = ValueConverter.convert(child.getText(), parameterType);

                        } else {

                            value = buildBean(child);

                        }

                        // If the value does not fit the parameter type, invoke throws
                        // IllegalArgumentException, which is reported below.
                        method.invoke(bean, new Object[] { value });

                    }

                }

            }

        } catch (ClassNotFoundException e) {

            throw new IOException(new StringBuffer().append("Can not find the class: ").append(className).append("   in the appointed path.").toString());

        } catch (InstantiationException e) {

            throw new IOException(new StringBuffer().append("Can not new a instance for class: ").append(className).toString());

        } catch (IllegalAccessException e) {

            throw new IOException(new StringBuffer().append("Can not find class: ").append(className).toString());

        } catch (IllegalArgumentException e) {

            // IllegalArgumentException is raised when a converted or nested value cannot be passed
            // to the setter.
            throw new IOException(new StringBuffer().append("error:").append(e).toString());

        } catch (InvocationTargetException e) {

            // An exception thrown inside a setter arrives wrapped here and is reported through its
            // toString.
            throw new IOException(new StringBuffer().append("error:").append(e).toString());

        }

        // The returned bean has every matched attribute and child already applied.
        return bean;

    }

    public void setPackagePrefix(String packagePrefix) {

        this.packagePrefix = packagePrefix;

    }

    public String getPackagePrefix() {

        return packagePrefix;

    }

    public static void main(String[] args) {


    }

}
