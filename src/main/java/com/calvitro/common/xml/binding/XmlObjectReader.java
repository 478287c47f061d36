/*
 * Rebuilds an object graph from XML shaped like ObjectXmlWriter's output. Both read methods parse
 * with a builder that rejects any DOCTYPE and resolves external entities to empty input, then pass
 * the root element to buildObject. buildObject maps each element name to an Impl or TypeImpl class
 * under basePackage and creates it with its no-argument constructor. It then fills the object
 * through setters matched without regard to case: first attributes, then child elements (parsed as
 * values or built recursively), then the element's own text. Each parse, lookup and reflection
 * failure becomes an IOException carrying only a message.
 */
package com.calvitro.common.xml.binding;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads objects from XML.
 */
public class XmlObjectReader {

	/**
	 * When empty, class names are resolved with no package prefix.
	 */
	private String basePackage = "";

	public XmlObjectReader() {
	}

	public Object read(InputStream in) throws IOException {
		SAXBuilder sb = new DoctypeRefusingBuilder();
		// Any external entity that is requested resolves to empty content instead of being
		// fetched.
		sb.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

		try {
			Document document = sb.build(in);
			Element element = document.getRootElement();

			Object root = buildObject(element);

			return root;
		}
		catch (JDOMException e) {
			// Parse failures, a rejected DOCTYPE included, become an IOException with the parser's
			// message only.
			throw new IOException(e.getMessage());
		}
	}
	
	public Object read(URL src) throws IOException {
		SAXBuilder sb = new DoctypeRefusingBuilder();
		sb.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		try {
			Document document = sb.build(src);
			Element element = document.getRootElement();

			Object root = buildObject(element);

			return root;
		}
		catch (JDOMException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * 根据所给的JDOM结点生成对象实例。
	 * 
	 * @param element Element
	 * @return Object
	 * @throws IOException
	 */
	private Object buildObject(Element element) throws IOException {

		Object object = null;
		String className = null;
		try {

			Namespace namespace = element.getNamespace();

			className = new StringBuffer().append(TextUtil.capitalize(element.getName())).append("Impl").toString();
			// A dotted name throws before any lookup and reaches the outer handler, whose message
			// names the Impl form.
			if (element.getName().indexOf('.') != -1) {
				// element names are simple class names, as written by ObjectXmlWriter
				throw new ClassNotFoundException(className);
			}
			Class classObject = null;
			try {
				if (!this.basePackage.equalsIgnoreCase("")) {
					classObject = Class.forName(this.basePackage + "." + className);
				}
				else {
					classObject = Class.forName(className);
				}
			}
			catch (ClassNotFoundException ce) {
				//	When the specified class is not found
				className = new StringBuffer().append(TextUtil.capitalize(element.getName())).append("TypeImpl").toString();
				if (!this.basePackage.equalsIgnoreCase("")) {
					classObject = Class.forName(this.basePackage + "." + className);
				}
				else {
					classObject = Class.forName(className);
				}
			}

			// Needs an accessible no-argument constructor, or InstantiationException or
			// IllegalAccessException becomes an IOException.
			object = classObject.newInstance();
			List attributeList = element.getAttributes();
			Method[] methodsList = classObject.getMethods();
			HashMap methods = new HashMap();
			for (int i = 0; i < methodsList.length; i++) {
				if (methodsList[i].getName().startsWith("set")) {
					// Keys are upper-cased names, so matching ignores case. Overloaded setters of
					// one name keep only the entry getMethods lists last.
					methods.put(methodsList[i].getName().toUpperCase(), methodsList[i]);
				}
			}
			Iterator it = attributeList.iterator();
			while (it.hasNext()) {
				Attribute attr = (Attribute)it.next();
				// Attributes in a foreign namespace, and attributes with no matching setter, are
				// skipped silently.
				if (!attr.getNamespace().equals(namespace) && !attr.getNamespace().equals(Namespace.NO_NAMESPACE)) {
					continue;
				}
				String setterName = new StringBuffer().append("set").append(TextUtil.capitalize(attr.getName())).toString();
				Method setMethod = (Method)methods.get(setterName.toUpperCase());
				if (setMethod != null) {
					Class[] types = setMethod.getParameterTypes();
					Class type = types[0];

					// Only the first parameter type is used; DataMapper.parseValue converts the
					// attribute string to it.
					setMethod.invoke(object, DataMapper.parseValue(attr.getValue(), type));
				}
			}
			List elementList = element.getChildren();
			it = elementList.iterator();
			while (it.hasNext()) {
				Element child = (Element)it.next();
				if (!child.getNamespace().equals(namespace) && !child.getNamespace().equals(Namespace.NO_NAMESPACE)) {
					continue;
				}
				String setterName = new StringBuffer().append("set").append(TextUtil.capitalize(child.getName())).toString();
				Method setMethod = (Method)methods.get(setterName.toUpperCase());
				if (setMethod != null) {
					Class[] types = setMethod.getParameterTypes();
					Class type = types[0];
					Object itemObj = null;
					String elemName = type.getName();
					// A leaf child whose setter takes a basic type is parsed from its text.
					// Anything else, a leaf of non-basic type included, is built as a nested
					// object whose class comes from the child's name.
					if (child.getChildren().size() == 0 && TextUtil.isBasicType(elemName)) {
						itemObj = DataMapper.parseValue(child.getText(), type);
					}
					else {
						itemObj = buildObject(child);
					}
					setMethod.invoke(object, itemObj);
				}
			}

			//String set by toXml
			String name = new StringBuffer().append("set_").append(TextUtil.capitalize(element.getName())).append("Text").toString();
			// The text setter is looked up in the same upper-cased map, and an element with
			// children never has its text applied.
			Method setMethod = (Method)methods.get(name.toUpperCase());
			if (setMethod != null) {
				if (element.getChildren().size() == 0) {
					Class[] types = setMethod.getParameterTypes();
					Class type = types[0];
					String elemName = type.getName();
					Object itemObj = DataMapper.parseValue(element.getText(), type);
					setMethod.invoke(object, itemObj);
				}
			}

		}
		catch (ClassNotFoundException e) {
			throw new IOException(new StringBuffer().append("Can not find the class: ").append(className).append("   in the appointed path.").toString());
		}
		catch (InstantiationException e) {
			throw new IOException(new StringBuffer().append("Can not new a instance for class: ").append(className).toString());
		}

		catch (IllegalAccessException e) {
			throw new IOException(new StringBuffer().append("Can not find class: ").append(className).toString());
		}
		catch (IllegalArgumentException e) {
			// An IllegalArgumentException arises from, for example, a value the setter's parameter
			// cannot take.
			throw new IOException(new StringBuffer().append("error:").append(e).toString());
		}
		catch (InvocationTargetException e) {
			throw new IOException(new StringBuffer().append("error:").append(e).toString());
		}
		return object;
	}

	public void setBasePackage(String str) {
		basePackage = str;
	}

	public String getBasePackage() {
		return this.basePackage;
	}

	public static void main(String[] argv) {
	}

	/**
	 * A builder whose parser refuses a DOCTYPE, so no entity of a document is expanded.
	 */
	private static class DoctypeRefusingBuilder extends SAXBuilder {
		protected void configureParser(XMLReader parser, SAXHandler handler) throws Exception {
			super.configureParser(parser, handler);
			// Turning this feature on makes any document with a DOCTYPE fail to parse, before
			// entities can be expanded.
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
	}
}
