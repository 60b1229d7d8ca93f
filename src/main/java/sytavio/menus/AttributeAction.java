/*
 * Holds a serializable triple of a custom condition name, an attribute type and an input method,
 * all public fields set once by the constructor.
 */
package sytavio.menus;

import java.io.Serializable;

import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;

public class AttributeAction implements Serializable {

	public AttributeType  m_AttributeType;
	public AttributeInputMethod m_AttributeInputMethod;
	public String m_CustomCondition;
	
	public AttributeAction(String customcondition, AttributeType type, AttributeInputMethod method) {

		m_CustomCondition = customcondition;
		m_AttributeType = type;
		m_AttributeInputMethod = method;
	}
}
