/*
 * Builds an object graph from an XML document by reflection. Both read methods parse with JDOM and
 * pass the root element to buildObject. buildObject picks a class from the element name and
 * creates it with its no-argument constructor. It then applies matching attributes and child
 * elements through public set methods, and recurses for children that hold nested structure. Parse
 * and reflection failures reach the caller as IOException.
 */
package com.calvitro.app.util.text;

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
import org.jdom.input.SAXHandler;
import org.xml.sax.XMLReader;

public class XmlObjectReader {
	/**
	 * Prefix for every class lookup, nested ones included; while it is empty, class names are
	 * resolved without a package.
	 */
	private String packageName = "";

	public Object read(InputStream input) throws IOException {

		// jdom b7's SAXBuilder has no setFeature: set it on the parser it configures
		SAXBuilder builder = new SAXBuilder() {
			protected void configureParser(XMLReader parser, SAXHandler handler) throws Exception {
				super.configureParser(parser, handler);
				// With this feature set, a document that contains a DOCTYPE declaration fails to
				// parse and surfaces as an IOException.
				parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
		};
		Document document;
		Object ret;
		try {
			document = builder.build(input);
			Element root = document.getRootElement();
			ret = buildObject(root);

		} catch (JDOMException e) {
			System.out.println(e);
			throw new IOException(e.getMessage());
		}
		return ret;
	}

	public Object read(URL url) throws IOException {

		SAXBuilder builder = new SAXBuilder();
		Document document;
		Object ret;
		try {
			document = builder.build(url);
			Element root = document.getRootElement();
			ret = buildObject(root);

		} catch (JDOMException e) {

			throw new IOException(e.getMessage());
		}
		return ret;
	}

	private Object buildObject(Element ele) throws IOException {

		Object ret = null;
		Class cls;
		String className = null;
		try {

			Namespace ns = ele.getNamespace();

			// Example: with package name com.x, if capitalize turns order into Order, the lookups
			// are com.x.OrderImpl and then com.x.OrderTypeImpl.
			className = StringCaseUtils.capitalize(ele.getName()) + "Impl";

			try {

				if (!this.packageName.equalsIgnoreCase("")) {

					cls = Class.forName(this.packageName + "." + className);

				} else {

					cls = Class.forName(className);
				}


			} catch (ClassNotFoundException e) {
				// If this second lookup also fails, the ClassNotFoundException reaches the outer
				// handler, and its message names this TypeImpl name.
				className = StringCaseUtils.capitalize(ele.getName()) + "TypeImpl";

				if (!this.packageName.equalsIgnoreCase("")) {

					cls = Class.forName(this.packageName + "." + className);

				} else {

					cls = Class.forName(className);
				}
			}

			// Needs an accessible no-argument constructor, otherwise the failure becomes an
			// IOException.
			ret = cls.newInstance();

			// set the properties of the object which is created by the attributes
			// of the elements with the name of setXXX.
			List attributes = ele.getAttributes();
			// get all the public methods of the class.
			Method[] mtds = cls.getMethods();
			// Keys are upper-cased, so names match setters regardless of case; overloaded setters
			// share one key, and only the last one getMethods returns is kept.
			HashMap setters = new HashMap();
			for (int i = 0; i < mtds.length; i++) {
				if (mtds[i].getName().startsWith("set")) {
					setters.put(mtds[i].getName().toUpperCase(), mtds[i]);
				}
			}

			Iterator atit = attributes.iterator();
			while (atit.hasNext()) {
				Attribute at = (Attribute) atit.next();

				// Attributes outside the element's own namespace, or with no matching setter, are
				// skipped without error.
				if (at.getNamespace().equals(ns)
						|| at.getNamespace().equals(Namespace.NO_NAMESPACE)) {
					// set the property name to "setXXX"
					String mtdName = "set"
							+ StringCaseUtils.capitalize(at.getName());
					
					Method mtd = (Method) setters.get(mtdName.toUpperCase());
					if (mtd != null) {
						Object paramvalue;
						Class[] paramClasses = mtd.getParameterTypes();
						Class paramClass = paramClasses[0];

						paramvalue = TypeMapping.convertValue(at.getValue(),
								paramClass);

						mtd.invoke(ret, paramvalue);
					}
				}
			}

			// operate the elements defined in the xml
			List children = ele.getChildren();

			// set the properties of the object which is created by the value of
			// children elements
			Iterator cdit = children.iterator();

			while (cdit.hasNext()) {

				Element child = (Element) cdit.next();

				if (child.getNamespace().equals(ns)
						|| child.getNamespace().equals(Namespace.NO_NAMESPACE)) {

					
					// set the property name to "setXXX"
					String mtdName = "set"
							+ StringCaseUtils.capitalize(child.getName());
					
					Method mtd = (Method) setters.get(mtdName.toUpperCase());
					
					if (mtd != null) {

						Object paramvalue;

						Class[] paramClasses = mtd.getParameterTypes();
						Class paramClass = paramClasses[0];
						String paramClassName = paramClass.getName();
						
						// A leaf child feeding a built-in type is converted from its text; any
						// other child, even a leaf, is built recursively, so its element name must
						// also map to a class.
						if ((child.getChildren().size() == 0)
								&& StringCaseUtils.isBuiltinType(paramClassName)) {

							paramvalue = TypeMapping.convertValue(child.getText(), paramClass);
						} else {

							paramvalue = buildObject(child);
						}

						mtd.invoke(ret, paramvalue);
					}
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IOException("Can not find the class: " + className
					+ "   in the appointed path.");
		} catch (InstantiationException e) {
			throw new IOException("Can not new a instance for class: "
					+ className);
		} catch (IllegalAccessException e) {
			throw new IOException("Can not find class: " + className);
		} catch (IllegalArgumentException e) {
			// Argument mismatches and exceptions thrown inside a setter are reported with their
			// toString text.
			throw new IOException("error:" + e);
		} catch (InvocationTargetException e) {
			throw new IOException("error:" + e);
		}

		return ret;
	}

	public void setPackageName(String pkgName) {
		this.packageName = pkgName;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public static void main(String[] args) {
	}
}
