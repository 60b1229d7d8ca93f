/*
 * Uses reflection to read every public static String field of each text class and fails on any
 * that is null, empty or starts with the missing-key text. A second test checks that one format
 * text accepts its arguments.
 */
package belsatec.res;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;

/**
 * The text classes fill every text field from their bundles (a missing key would leave RxRes's
 * "Can't find resource" message in its place).
 */
public class ResBaseTest {

	/**
	 * getFields returns only public fields; f.get(null) works because only static ones are read,
	 * and the assertion message "Class.field" names the failing key.
	 */
	private static void assertAllTexts(Class<?> c) throws Exception {
		for (Field f : c.getFields()) {
			if (f.getType() == String.class && Modifier.isStatic(f.getModifiers())) {
				String v = (String) f.get(null);
				assertTrue(c.getSimpleName() + "." + f.getName(), v != null && v.length() > 0
						&& !v.startsWith("Can't find"));
			}
		}
	}

	@Test
	public void everyTextClassLoadsItsBundle() throws Exception {
		assertAllTexts(ResBase.class);
		assertAllTexts(AdmText.class);
		assertAllTexts(BaseLabels.class);
		assertAllTexts(ResPermission.class);
		assertAllTexts(ResViewer.class);
		assertAllTexts(ResApp.class);
		assertAllTexts(ResImg.class);
		// LANGUAGE_STRINGS is an array, not a String field, so it is checked on its own; empty
		// entries pass here.
		for (String s : ResLanguage.LANGUAGE_STRINGS) {
			assertTrue(s != null && !s.startsWith("Can't find"));
		}
	}

	@Test
	public void formattedTextsTakeTheirValues() {
		// Formats with the count 3 and a quoted name; a placeholder of the wrong type would throw,
		// and a missing one would leave "3" or "A1" out.
		String s = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, 3, "\"A1\" ");
		assertTrue(s, s.contains("3") && s.contains("A1"));
	}
}
