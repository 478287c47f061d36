/*
 * Turns an object graph into XML by reflection over its public getters, then prints it with JDOM's
 * XMLOutputter using two-space indentation, newlines and the gb2312 encoding, either to a stream
 * or to a string. buildElement recurses: each object becomes an element named after its class,
 * values from java.lang classes become attributes, child elements or text, and other returned
 * objects become nested elements.
 */
package com.calvitro.codec.serial;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class XmlSerializer {

  public void write(Object data, OutputStream os) throws IOException {
    writeOutput(data, os);
  }

  public String toXml(Object data) throws IOException {
    Element virtualRoot = buildElement(data);
    Document doc = new Document(virtualRoot);

    XMLOutputter fmt = new XMLOutputter("  ", true, "gb2312");

    String s = fmt.outputString(doc);

    return s;
  }

  private void writeOutput(Object data, OutputStream os) throws IOException {
    Element virtualRoot = buildElement(data);
    Document doc = new Document(virtualRoot);

    XMLOutputter fmt = new XMLOutputter("  ", true, "gb2312");
    fmt.output(doc, os);
  }

  /**
   * The name is cut at the first "TypeImpl", then at the first "Impl", then reduced to its last
   * dot segment, e.g. com.x.OrderTypeImpl gives "Order".
   */
  private Element buildElement(Object data) throws IOException {
    Class cls = data.getClass();
    String nm = StringUtil.uncapitalize(cls.getName());
    int idx = -1;
    if ((idx = nm.indexOf("TypeImpl")) != -1) {
      nm = nm.substring(0, idx);
    }
    if ((idx = nm.indexOf("Impl")) != -1) {
      nm = nm.substring(0, idx);
    }
    String tmp = nm;
    idx = tmp.indexOf(".");
    while (idx != -1) {
      tmp = tmp.substring(idx + 1);
      idx = tmp.indexOf(".");
    }
    Element retv = new Element(tmp);
    // getMethods includes inherited public methods and has no fixed order, so child order in the
    // output may vary.
    Method[] gmethods = cls.getMethods();

    for (int i = 0; i < gmethods.length; i++) {
      Method gm = gmethods[i];
      if (!gm.getName().startsWith("get") 
          || gm.getName().equals("getClass") || gm.getName().startsWith("get_$")) {
        continue;
      }

      try {
        Object value = null;
        Object tmpvalue = null;
        boolean indexed = false;
        // Any exception from the no-argument call, such as IllegalArgumentException for a getter
        // that takes a parameter, switches to indexed mode.
        try {
          value = gm.invoke(data);
        } catch (Exception ex) {
          indexed = true;
          // fall back to an indexed getter, counting from 1 until it returns null
          Object idxValue = null;
          int loop = 1;

          // Calls the getter with 1, 2, 3 and so on, adding one element per non-null item and
          // stopping at the first null; value keeps the last item.
          do {
            idxValue = Integer.valueOf(Integer.toString(loop));
            tmpvalue = gm.invoke(data, idxValue);
            loop++;
            if ((tmpvalue != null)) {
              value = tmpvalue;
              retv.addContent(buildElement(value));
            }
          } while ((tmpvalue != null));
        }

        String pname = StringUtil.uncapitalize(gm.getName().substring(3));

        if ((value != null) && value.getClass().getName().startsWith("java.lang.")) {
          String name = gm.getName();
          if (name.startsWith("get_")) {
            // Children added by earlier getters suppress the text.
            if (retv.getChildren().size() == 0) {
              retv.setText(value.toString());
            }
          } else {
            // lowercase property names become child elements, the others attributes
            if (((byte) name.toCharArray()[3] >= (byte) 'a') && ((byte) name.toCharArray()[3] <= (byte) 'z')) {
              // E.g. getname() returning "x" gives <name>x</name>, while getName() gives the
              // attribute name="x".
              Element t = new Element(pname);
              t.addContent(value.toString());
              retv.addContent(t);
            } else {
              try {
                retv.setAttribute(pname, value.toString());
              } catch (java.lang.NoSuchMethodError e) { // older JDOM API
                retv.addAttribute(pname, value.toString());
              }
            }
          }
        } else if ((value != null) && !indexed) {
          // Skipped for indexed getters because their items were already added in the loop.
          retv.addContent(buildElement(value));
        }
      } catch (IllegalAccessException ex) {
        // Reflection failures reach the caller as IOException carrying only the message.
        throw new IOException(ex.getMessage());
      } catch (InvocationTargetException ex) {
        throw new IOException(ex.getMessage());
      }
    }

    return retv;
  }
}
