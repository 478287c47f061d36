/*
 * Serializes an object graph to XML with JDOM by reflecting over its public getters. buildElement
 * turns one object into an element and recurses into the values returned by indexed getters.
 * writeTo and toXml wrap the result in a Document and write it with a two-space indent and a
 * gb2312 declaration, to a stream or to a String.
 */
package com.calvitro.engine.xml.binding;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ObjectXmlWriter {

	public ObjectXmlWriter() {
	}

	public void writeTo(Object object, OutputStream target) throws IOException {
		doWriteTo(object, target);
	} // end write method

	public String toXml(Object obj) throws IOException {
		Element elem = buildElement(obj);
		Document doc = new Document(elem);
		XMLOutputter out = new XMLOutputter("  ", true, "gb2312");
		return out.outputString(doc);
	}

	private void doWriteTo(Object obj, OutputStream target) throws IOException {

		Element elem = buildElement(obj);
		Document doc = new Document(elem);
		XMLOutputter out = new XMLOutputter("  ", true, "gb2312");
		out.output(doc, target);
	}

	private Element buildElement(Object obj) throws IOException {
		Class objclass = obj.getClass();
		String classname = NameUtil.uncapitalize(objclass.getName());

		int pos = -1;
		if ((pos = classname.indexOf("TypeImpl")) != -1) {
			classname = classname.substring(0, pos);
		}

		if ((pos = classname.indexOf("Impl")) != -1) {
			classname = classname.substring(0, pos);
		}

		String tmp = classname;
		pos = tmp.indexOf(".");
		while (pos != -1) {
			tmp = tmp.substring(pos + 1);
			pos = tmp.indexOf(".");
		}
		classname = tmp;
		Element elem = new Element(classname);
		
		// getMethods returns public methods in no set order, so attribute and child order can
		// differ between runs.
		Method mlist[] = objclass.getMethods();
		for (int t = 0; t < mlist.length; t++) {
			Method m = mlist[t];
			if (!m.getName().startsWith("get")
					|| m.getName().equals("getClass")
					|| m.getName().startsWith("get_$"))
				continue;

			try {
				Object value = null;
				Object item = null;

				// A getter that needs an argument fails here. It is then called with Integer 1, 2,
				// ... until it returns null, and each non-null item becomes a nested child
				// element.
				try {
					value = m.invoke(obj);
				} catch (Exception e) {
					// it could be an indexed getter
					Object arg = null;
					int i = 1;
					do {
						arg = Integer.valueOf(Integer
								.toString(i));
						item = m.invoke(obj, new Object[] { arg });
						i++;
						if (item != null) {
							value = item;
							elem.addContent(buildElement(value));
						}
					} while (item != null);
				}
				String tag = NameUtil.uncapitalize(m
						.getName().substring(3));
				// Only java.lang values are written as text; other objects from plain getters are
				// dropped. After an indexed loop, value holds the last item, so that item is
				// written too if it is a java.lang type.
				if (value != null
						&& value.getClass().getName().startsWith("java.lang.")) {
					String methodName = m.getName();
					// lower-case letter after "get": child element, otherwise attribute
					byte temp=(byte)methodName.toCharArray()[3];
					// ASCII 97 to 122 is a to z: getname yields <name>text</name>, while getName
					// yields a name attribute.
					if ( temp >= 97 && temp <= 122 ){
						Element tmpElem = new Element(tag);
						tmpElem.addContent(value.toString());
						elem.addContent(tmpElem);
						
					} else {
						try{
							elem.setAttribute(tag,value.toString());
						}catch(NoSuchMethodError nsme){
							// older JDOM releases only offer addAttribute
							elem.addAttribute(tag, value.toString());          	
						}
					}
				}
				//end if

			} catch (IllegalAccessException ex) {
				// Only the message of the reflection failure is kept in the IOException.
				throw new IOException(ex.getMessage());
			} catch (InvocationTargetException ex) {
				throw new IOException(ex.getMessage());
			} catch (IllegalArgumentException ex) {
				// neither a plain nor an indexed getter; skip it
				continue;
			}
		}
		return elem;
	}
}
