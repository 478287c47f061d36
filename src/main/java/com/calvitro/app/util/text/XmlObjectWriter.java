/*
 * Turns an object into XML by reflection, deriving the element name from the class name and
 * reading its public get methods. java.lang values become attributes or child elements, and
 * indexed getters yield nested elements built recursively. Both write methods output the result
 * indented by two spaces, declared as gb2312.
 */
package com.calvitro.app.util.text;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class XmlObjectWriter {

	public void write(Object obj, OutputStream out) throws IOException {

		this.writeToStream(obj, out);
	}

	public String write(Object obj) throws IOException {

		Element root = toElement(obj);
		Document doc = new Document(root);
		XMLOutputter outp = new XMLOutputter("  ", true, "gb2312");
		return outp.outputString(doc);
	}

	private void writeToStream(Object obj, OutputStream out) throws IOException {

		Element root = toElement(obj);
		Document doc = new Document(root);
		XMLOutputter outp = new XMLOutputter("  ", true, "gb2312");
		outp.output(doc, out);
	}

	private Element toElement(Object obj) throws IOException {

		Class cls = obj.getClass();

		// Example: com.x.OrderTypeImpl is cut at its first TypeImpl to com.x.Order, and the loop
		// below drops everything up to the last dot, giving Order.
		String elename = StringCaseUtils.uncapitalize(cls.getName());

		int idx = -1;

		if ((idx = elename.indexOf("TypeImpl")) != -1) {
			elename = elename.substring(0, idx);
		}

		if ((idx = elename.indexOf("Impl")) != -1) {
			elename = elename.substring(0, idx);
		}

		// strip the package part of the class name
		String tmpstr = elename;
		int srcidx = -1;
		srcidx = tmpstr.indexOf(".");
		while (srcidx != -1) {

			tmpstr = tmpstr.substring(srcidx + 1);
			srcidx = tmpstr.indexOf(".");
		}

		elename = tmpstr;

		Element ele = new Element(elename);

		// get all the methods of the class xxImpl.class

		Method[] mtds = cls.getMethods();

		for (int i = 0; i < mtds.length; i++) {

			Method mtd = mtds[i];

			// getClass and names starting get_$ are excluded; every other public get method is a
			// candidate property.
			if (mtd.getName().startsWith("get")
					&& !mtd.getName().equals("getClass")
					&& !mtd.getName().startsWith("get_$")) {

				try {
					
					Object tmpValue = null;
					Object tmpReturn = null;
					try {
						Class[] ptypes = mtd.getParameterTypes();
						if (ptypes.length == 0) {
							tmpValue = mtd.invoke(obj);
						} else if (ptypes.length == 1
								&& (ptypes[0] == int.class || ptypes[0] == Integer.class)) {
						
						// indexed getter: call with 1, 2, ... until it returns null or fails
						Object tmpParam = null;
						// Indices start at 1, and each non-null result becomes a nested element;
						// the loop ends at a null result, a thrown exception, or when n wraps past
						// Integer.MAX_VALUE.
						int n = 1;
						do{
							tmpParam = Integer.valueOf(n);
							
							try {
								tmpReturn = mtd.invoke(obj, tmpParam);
							} catch (InvocationTargetException ie) {
								tmpReturn = null;
							}
							
							n = n+1;
							
							if (tmpReturn!= null){
								
								tmpValue = tmpReturn;
								ele.addContent(toElement(tmpValue));
							}
							
						}while(tmpReturn != null && n > 0);
						}
					} catch (InvocationTargetException e) {
						// the getter failed: skip this property
						tmpValue = null;
					}
					

					String propname = StringCaseUtils.uncapitalize(mtd
							.getName().substring(3));

					// Only java.lang values such as String or Integer become properties; other
					// values from zero-argument getters are not written.
					if ((tmpValue != null)
							&& (tmpValue.getClass().getName()
									.startsWith("java.lang."))) {

						String mtdName = mtd.getName();
						char[] mtdnameArray = mtdName.toCharArray();
						// Codes 97 to 122 are a to z, so getname yields a name child element while
						// getName yields a name attribute.
						byte flag = (byte) mtdnameArray[3];

						// lower-case letter after "get" means a child element, otherwise an attribute
						if (flag >= 97 && flag <= 122) {

							Element subEle = new Element(propname);
							subEle.addContent(tmpValue.toString());
							ele.addContent(subEle);
						} else {
							
							// If the JDOM Element in use lacks addAttribute, the value goes
							// through setAttribute instead.
							try {
								ele.addAttribute(propname, tmpValue.toString());
							} catch(NoSuchMethodError e) {
								ele.setAttribute(propname, tmpValue.toString());
							}
						}

					}

				} catch (IllegalAccessException e) {

					throw new IOException(e.getMessage());
				}
			} 
		}
		return ele;
	}
}
