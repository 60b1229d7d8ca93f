/*
 * Holds the display state of a case history view: whether its buttons show, whether it is expanded
 * or in table mode, saved component dimensions, and whether it sits in the dental record. The
 * no-argument constructor keeps the field initializers. Passing true applies a radiology preset
 * instead.
 */
package sytavio.radiology;

import java.awt.Dimension;

public class CaseHistoryMemento {
    boolean m_buttonsVisible = true;
    boolean m_expanded = false;
    boolean m_tableMode = false;
    Dimension[] m_dimension = null;
    boolean m_inDR = true;
    
    public CaseHistoryMemento() {
        this(false);
    }
    
    /**
     * True gives: outside the dental record, buttons hidden, collapsed, table mode.
     */
    public CaseHistoryMemento(boolean setRadiologyDefaults) {
        if(setRadiologyDefaults) {
            m_inDR = false;
            m_buttonsVisible = false;
            m_expanded = false;
            m_tableMode = true;
        }
    }

    public void setIsInDR(final boolean inDR) {
        m_inDR = inDR;
    }
    
    public boolean isInDR() {
        return m_inDR;
    }
    
    public boolean getButtonsVisible() {
        return m_buttonsVisible;
    }
    
    public void setButtonsVisible(final boolean visible) {
        m_buttonsVisible = visible;
    }
    
    public boolean getIsExpanded() {
        return m_expanded;
    }
    
    public void setIsExpanded(final boolean newValue) {
        m_expanded = newValue;
    }
    
    public boolean getIsTableMode() {
        return m_tableMode;
    }
    
    public void setIsTableMode(final boolean newValue) {
        m_tableMode = newValue;
    }
    
    public Dimension[] getDimensions() {
        return m_dimension;
    }
    
    /**
     * Keeps the caller's array itself, not a copy; null is the starting value.
     */
    public void setDimensions(final Dimension[] newValue) {
        m_dimension = newValue;
    }
}
