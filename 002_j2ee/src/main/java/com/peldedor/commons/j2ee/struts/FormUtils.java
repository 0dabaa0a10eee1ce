/*
 * Helpers for Struts DynaActionForm properties: the reset overloads all go through the
 * three-argument form and clear properties by name pattern, and testParam tells whether a property
 * holds a value counted as set.
 */
package com.peldedor.commons.j2ee.struts;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.util.ImageButtonBean;

/**
 * @type class
 * @info  Utility class for helper working with Struts form
 */
public class FormUtils {
  static final Logger LOGGER = Logger.getRootLogger();

  /* Reset action parameters */
  public static void resetActionParameter(DynaActionForm propertyForm) {
    // Names starting with an underscore, such as '_save', are reset; 'name' is not.
    resetParameter(propertyForm, "^_.*");
  }

  public static void resetParameter(DynaActionForm propertyForm, String wildcard, String except) {

    if(propertyForm == null || propertyForm.getMap() == null)
      return;

    Set keys = propertyForm.getMap().keySet();
    Iterator keyIterator = keys.iterator();

    while (keyIterator.hasNext()) {
      String key = (String) keyIterator.next();
      // With a null wildcard, every property is set to null; a primitive one, which cannot hold
      // null, keeps its value.
      if (wildcard == null) {
        if (!propertyForm.getDynaClass().getDynaProperty(key).getType().isPrimitive())
          propertyForm.set(key, null);
      }
      else {
        // Both patterns must match the whole name: with wildcard 'user.*' and except 'userId',
        // 'userName' is reset but 'userId' is skipped.
        if (!key.matches(wildcard) || (except!=null && key.matches(except)))
          continue;
        Object paramObject = propertyForm.get(key);

        // A null value, or any type other than Integer or String, is left as it was.
        if (paramObject != null) {
          if (paramObject.getClass().equals(Integer.class)) {
            propertyForm.set(key, new Integer(0));
          }
          else if (paramObject.getClass().equals(String.class)) {
            propertyForm.set(key, "");
          }
        }
      }
    }
  }

  public static void resetParameter(DynaActionForm propertyForm, String wildcard) {
    resetParameter(propertyForm, wildcard, null);
  }

  public static void resetParameter(DynaActionForm propertyForm) {
    resetParameter(propertyForm, null, null);
  }

  /* Test exists of parameters */
  public static boolean testParam(DynaActionForm dynaForm, String param) {
    Object obj = null;

    try {
      // An exception from get, such as for a name the form does not define, is logged and counts
      // as not set.
      obj = dynaForm.get(param);
    } catch (Exception ex) {
      LOGGER.warn("Action parameter invalid: " + param, ex);
      return false;
    }

    if(!dynaForm.getMap().containsKey(param))
      return false;

    if(obj == null)
      return false;
    else {
      if(obj.getClass().equals(Integer.class)) {
        // Zero and negative integers count as not set.
        return (((Integer) obj).intValue() > 0);
      }
      else if(obj.getClass().equals(Boolean.class)) {
        return (((Boolean) obj).booleanValue());
      }
      else if(obj.getClass().equals(ImageButtonBean.class)) {
        return (((ImageButtonBean) obj).isSelected());
      }
      else {
        // Any other type counts as set when its text is not blank: '  ' gives false, ' a ' gives
        // true.
        if(obj.toString().trim().equals(""))
          return false;
        else
          return true;
      }
    }
  }

  public static boolean testParam(DynaActionForm dynaForm, String param, String regex) {
    // The regex is tried only on a set value and must match all of its text: '12' passes '\d+' but
    // not '\d'.
    if(!testParam(dynaForm,param))
      return false;
    else
      return dynaForm.get(param).toString().matches(regex);
  }
}
