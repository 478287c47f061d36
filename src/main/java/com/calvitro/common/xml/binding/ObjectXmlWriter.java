/*
 * Turns a JavaBean-style object into a JDOM element tree and serializes it to a stream or a
 * string. buildElement names the element after the class, dropping the package and any TypeImpl or
 * Impl suffix. It then calls each public get method: java.lang values become attributes, child
 * elements or text depending on the getter's name. Getters that fail without an argument are read
 * as indexed lists whose items become nested elements.
 */
package com.calvitro.common.xml.binding;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Writes objects to XML. The objects are required to confirm the
 * JavaBeans standards.
 */

public class ObjectXmlWriter {

	public ObjectXmlWriter() {
		// nothing
	}

	/*
	 * Writes this object to an output stream in XML format.
	 */
	public void writeTo(Object obj, OutputStream out) throws IOException {
		writeDocument(obj, out);
	}
	
	/*
	 * To XML String
	 */
	 public String toXml(Object obj) throws IOException {
        Element root = buildElement(obj);
        Document xmldoc = new Document(root);
        // The encoding comes from the static ReportInitPathFactory.encoding; null or empty falls
        // back to GB2312.
        String encoding = ReportInitPathFactory.encoding;

        if(encoding == null || encoding.length() <= 0) {
            encoding = "GB2312";
        }
      XMLOutputter xmlout = new XMLOutputter("  ",true,encoding);
        return xmlout.outputString(xmldoc);
    }

	private void writeDocument(Object obj, OutputStream out) throws IOException {
		
		Element root = buildElement(obj);
		Document xmldoc = new Document(root);
	    // Unlike toXml, the stream form always names gb2312, whatever
	    // ReportInitPathFactory.encoding holds.
	    XMLOutputter xmlout= new XMLOutputter("  ",true,"gb2312");
		xmlout.output(xmldoc, out);
	}

	/*
	 * Builds the element for the given object from its getters.
	 */
	private Element buildElement(Object obj) throws IOException {
		
		Class cls = obj.getClass();
		String props = TextUtil.uncapitalize(cls.getName());
		int index = -1;
		// TypeImpl is cut first, so a class ending in TypeImpl leaves nothing for the Impl cut to
		// remove.
		if ((index = props.indexOf("TypeImpl")) != -1) {
			props = props.substring(0, index);
		}
		if ((index = props.indexOf("Impl")) != -1) {
			props = props.substring(0, index);
		}

		String element = props;
		// Keeps only the text after the last dot, since the reader rejects element names
		// containing a dot.
		while ((index = element.indexOf(".")) != -1) {
			element = element.substring(index + 1);
		}
		Element classElement = new Element(element);

		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method getter = methods[i];

			if (!getter.getName().startsWith("get")) {
				continue;
			}

			if (getter.getName().equals("getClass")
				|| getter.getName().startsWith("get_$")) {
				continue;
			}
			try {
				Object value = null;
				Object arg = null;
				try {
					value = getter.invoke(obj);
				} catch (Exception e) {
					// indexed getter: read items 1, 2, ... until null
					int j = 1;
					Object tempValue = null;
					do {
						// Indices start at 1, and reading stops at the first null. Exceptions
						// thrown here are not caught locally and leave as IOException.
						arg = Integer.valueOf(Integer.toString(j));
						tempValue = getter.invoke(obj, arg);
						j = j + 1;
						if (tempValue != null) {
							value = tempValue;
							classElement.addContent(buildElement(value));
						}
					} while (tempValue != null);
				}

				String propName = TextUtil.uncapitalize(getter.getName().substring(3));
				if (value != null) {
				// Only values whose class is in java.lang are written here; other objects from a
				// no-argument getter produce nothing.
				String className = value.getClass().getName();
				if (className.startsWith("java.lang.")) {
					String getterName = getter.getName();
					if (getterName.startsWith("get_")) {
						// get_ text is set only while the element has no children, so it is
						// skipped once indexed items were added.
						if (classElement.getChildren().size() == 0) {
							classElement.setText(value.toString());
						}
					}
					else {
						char vc[] = getterName.toCharArray();
						byte temp = (byte) vc[3];
						// The fourth character decides the form: getxValue becomes a child
						// element, getName an attribute.
						if (temp >= 'a' && temp <= 'z') {
							Element temElement = new Element(propName);
							temElement.addContent(value.toString());
							classElement.addContent(temElement);
						}
						else {
							// If setAttribute is absent from the JDOM in use, the
							// NoSuchMethodError fallback calls addAttribute.
							try {
								classElement.setAttribute(
									propName,
									value.toString());
							} catch (NoSuchMethodError e) {
								classElement.addAttribute(
									propName,
									value.toString());
							}
						}
					}
				}
				
				}

			}
			catch (IllegalAccessException e1) {
				throw new IOException(e1.getMessage());
			}
			catch (InvocationTargetException e2) {
				throw new IOException(e2.getMessage());
			}

		}
		return classElement;
	}
	
}
