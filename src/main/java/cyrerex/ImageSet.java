/*
 * Holds up to eight button images named by a base name plus a state suffix and the extension, and
 * picks one for a button's current state. The constructor loads all eight through
 * ImageFactory.loadImage, and missing files leave fields null. configureButton gives a Swing
 * button the loaded images as icons, and getImage picks an image from enabled, rollover, pressed
 * and selected flags, falling back to the plain image when a rollover or pressed one is missing.
 */
package cyrerex;

import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;

import cyrerex.icons.Icons;

class  ImageSet{

    private Image m_Unselected_Enabled;
    private Image m_Unselected_Disabled;
    private Image m_Selected_Enabled;
    private Image m_Selected_Disabled;
    private Image m_Pressed_Selected;
    private Image m_Pressed_Unselected;
    private Image m_Rollover_Selected;
    private Image m_Rollover_Unselected;

    private String m_Basename;
    private String m_Extension;

    /**
     * Only images that loaded are set, so a missing file keeps the button's existing icon for that
     * state.
     */
    public void configureButton(AbstractButton button){

        if(m_Rollover_Unselected != null){
            button.setRolloverIcon(new ImageIcon(m_Rollover_Unselected));
        }
        if(m_Rollover_Selected != null){
            button.setRolloverSelectedIcon(new ImageIcon(m_Rollover_Selected));
        }
        if(m_Selected_Enabled != null){
            button.setSelectedIcon(new ImageIcon(m_Selected_Enabled));
        }
        if(m_Unselected_Enabled != null){
            button.setIcon(new ImageIcon(m_Unselected_Enabled));
        }
        if(m_Unselected_Disabled != null){
            button.setDisabledIcon(new ImageIcon(m_Unselected_Disabled));
        }
        if(m_Selected_Disabled != null){
            button.setDisabledSelectedIcon(new ImageIcon(m_Selected_Disabled));
        }
        if(m_Pressed_Unselected != null){
            button.setPressedIcon(new ImageIcon(m_Pressed_Unselected));
        }
    }

    /**
     * Pressed is checked after rollover and overrides it. Example: basename "tb", extension
     * ".png", enabled, pressed and selected gives "tb_pressed_selected.png".
     */
    public String getFileName(boolean enabled, boolean rollover, boolean pressed, boolean selected){
        String name = null;

        if(enabled){
            if(rollover){
                name = selected ? "_rollover_selected" : "_rollover_unselected";
            }
            if(pressed){
                name = selected ? "_pressed_selected" : "_pressed_unselected";
            }
            if(name == null){
                name = selected ? "_selected_enabled" : "_unselected_enabled";
            }
        }
        else{
            name = selected ? "_selected_disabled" : "_unselected_disabled";
        }
        return m_Basename + name + m_Extension;
    }

    public ImageSet(Class clss, String basename, String extension){
        m_Basename  = basename;
        m_Extension = extension;

        m_Unselected_Enabled  = ImageFactory.loadImage(clss, getFileName(true  ,false,false,false));
        m_Unselected_Disabled = ImageFactory.loadImage(clss, getFileName(false ,false,false,false));
        m_Selected_Enabled    = ImageFactory.loadImage(clss, getFileName(true  ,false,false,true));
        m_Selected_Disabled   = ImageFactory.loadImage(clss, getFileName(false ,false,false,true));
        m_Pressed_Selected    = ImageFactory.loadImage(clss, getFileName(true  ,false,true,true));
        m_Pressed_Unselected  = ImageFactory.loadImage(clss, getFileName(true  ,false,true,false));
        m_Rollover_Selected   = ImageFactory.loadImage(clss, getFileName(true  ,true,false,true));
        m_Rollover_Unselected = ImageFactory.loadImage(clss, getFileName(true  ,true,false,false));
    }

    public ImageSet(String basename, String extension){
        this(Icons.class, basename, extension);
    }

    public Image getImage(AbstractButton button, ButtonModel model){
        // Pressed counts only while the model is also armed; the button argument is not passed on,
        // and only the model's state is read.
        return getImage(null, model.isEnabled(), model.isRollover(), model.isPressed() && model.isArmed(), model.isSelected());
    }

    public Image getImage(ButtonModel model){
        return getImage(null, model.isEnabled(), model.isRollover(), model.isPressed() && model.isArmed(), model.isSelected());
    }

    public Image getImage(AbstractButton button, boolean enabled, boolean rollover, boolean pressed, boolean selected){

        Image img = null;
        if(enabled){
            if(rollover){
                img = selected ? m_Rollover_Selected : m_Rollover_Unselected;
            }
            if(pressed){
                img = selected ? m_Pressed_Selected : m_Pressed_Unselected;
            }
            // Covers both the plain case and a rollover or pressed image that failed to load: with
            // rollover and selected but no rollover image, the selected enabled image is used.
            if(img == null){
                img = selected ? m_Selected_Enabled : m_Unselected_Enabled;
            }
        }
        else{
            img = selected ? m_Selected_Disabled : m_Unselected_Disabled;
        }

        // The message names the file for the requested state, not the fallback that was also
        // missing.
        if(img == null){
            throw new IllegalArgumentException("Cannot find file: '" + getFileName(enabled, rollover, pressed, selected) + "'");
        }
        return img;
    }
}
