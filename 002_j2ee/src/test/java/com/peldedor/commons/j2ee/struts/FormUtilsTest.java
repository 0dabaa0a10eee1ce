/*
 * Tests FormUtils on a DynaActionForm built from a FormBeanConfig with String, Integer, int,
 * Boolean and image-button properties. One test checks which fields each reset call clears and the
 * value each type gets; the other checks when testParam counts a field as set, with or without a
 * regex.
 */
package com.peldedor.commons.j2ee.struts;

import static org.junit.Assert.*;

import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.apache.struts.util.ImageButtonBean;
import org.junit.Before;
import org.junit.Test;

public class FormUtilsTest {

  private DynaActionForm form;

  @Before
  public void setUp() throws Exception {
    FormBeanConfig config = new FormBeanConfig();
    config.setName("form");
    config.setType(DynaActionForm.class.getName());
    // Each row gives name, type and initial value; the image button starts with no value.
    String[][] properties = { { "_action", "java.lang.String", "save" }, { "_page", "java.lang.Integer", "2" },
      { "name", "java.lang.String", "ann" }, { "nick", "java.lang.String", "an" }, { "count", "java.lang.Integer", "0" }, { "size", "int", "1" },
      { "agreed", "java.lang.Boolean", "true" }, { "image", ImageButtonBean.class.getName(), null } };
    for (int i = 0; i < properties.length; i++)
      config.addFormPropertyConfig(new FormPropertyConfig(properties[i][0], properties[i][1], properties[i][2]));
    form = (DynaActionForm) config.createActionForm((org.apache.struts.action.ActionServlet) null);
  }

  @Test
  public void resetsMatchingFields() {
    // Only the underscore fields are expected to change: the String becomes empty and the Integer
    // zero.
    FormUtils.resetActionParameter(form);
    assertEquals("", form.get("_action"));
    assertEquals(new Integer(0), form.get("_page"));
    assertEquals("ann", form.get("name"));

    // The pattern matches both name and nick, and the test expects nick, passed as the last
    // argument, to be kept.
    FormUtils.resetParameter(form, "n.*", "nick");
    assertEquals("", form.get("name"));
    assertEquals("an", form.get("nick"));

    // Without arguments, the wrapper-typed fields become null, while the primitive int keeps 1.
    FormUtils.resetParameter(form);
    assertNull(form.get("nick"));
    assertNull(form.get("agreed"));
    assertEquals(new Integer(1), form.get("size"));
  }

  @Test
  public void testsFieldsByType() {
    assertTrue(FormUtils.testParam(form, "name"));
    assertFalse(FormUtils.testParam(form, "unknown"));
    assertFalse(FormUtils.testParam(form, "image"));
    form.set("image", new ImageButtonBean("1", "2"));
    assertTrue(FormUtils.testParam(form, "image"));
    assertTrue(FormUtils.testParam(form, "_page"));
    // An Integer zero counts as not set, as do a false Boolean and a blank String.
    assertFalse(FormUtils.testParam(form, "count"));
    assertTrue(FormUtils.testParam(form, "agreed"));
    form.set("agreed", Boolean.FALSE);
    assertFalse(FormUtils.testParam(form, "agreed"));
    form.set("nick", " ");
    assertFalse(FormUtils.testParam(form, "nick"));
    // The value must match the regex as a whole: ann matches a.n but not a.
    assertTrue(FormUtils.testParam(form, "name", "a.n"));
    assertFalse(FormUtils.testParam(form, "name", "a"));
  }
}
