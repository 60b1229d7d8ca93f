/*
 * Registers a print-editor toolbar panel with two buttons and a user whose person id is 42. It
 * also creates a saved setting under key 700 whose int value is that id and whose string holds one
 * hex-encoded button followed by ";". Building a RomexisToolBar with that setting and setting the
 * user must then hide the encoded panel and leave the other visible. Every call on the application
 * proxy returns null.
 */
package belsatec.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

import belsatec.imodule.IRxApplication;
import ralradex.typesg.GlobalSetting;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/** A module toolbar comes back as the user left it: buttons hidden in the user's saved toolbar setting stay hidden. */
public class ModuleToolBarTest
{
	@Test
	public void restoresTheUsersHiddenButtons()
	{
		int main = RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL;
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		buttons.add(new JButton("Zoom"));
		buttons.add(new JButton("Rotate"));
		JPanel toolbar = new JPanel();
		RomexisToolBar.registerMainToolBar(toolbar, main, "Print editor");
		toolbar.add(RomexisToolBar.createToolBarPanel("Tools", buttons, 0, main, 1));

		Person person = new Person();
		person.setPersonID(42);
		CUser user = new CUser(new CPerson(person, null, null), null, null, new int[0]);
		GlobalSetting saved = new GlobalSetting();
		saved.setSKey(700);
		saved.setIntValue(42);
		// This is the hex form of encodeToolBarButton ending in ";", the text setUser reads back
		// for hidden buttons.
		saved.setStringValue(Integer.toHexString(RomexisToolBar.encodeToolBarButton(main, 1, 1)) + ";");
		LinkedList<GlobalSetting> settings = new LinkedList<GlobalSetting>();
		settings.add(saved);
		IRxApplication app = (IRxApplication) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRxApplication.class }, (p, m, a) -> null);
		new RomexisToolBar(app, settings).setUser(user);

		// After setUser, panel 0 must stay visible and panel 1 must be hidden.
		ArrayList<JPanel> panels = RomexisToolBar.m_SubToolBars.get(main).getFirst().panels;
		assertTrue(panels.get(0).isVisible());
		assertFalse(panels.get(1).isVisible());
		RomexisToolBar.m_Instance = null; // no application toolbar for later tests
	}
}
