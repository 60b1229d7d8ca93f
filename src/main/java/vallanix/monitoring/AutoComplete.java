package vallanix.monitoring;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Editable combo box that completes the typed text with the first item starting with it; the
 * completed part stays selected so that typing on replaces it.
 */
public class AutoComplete extends JComboBox
{
    public AutoComplete(String[] items)
    {
        super(items);
        final JTextComponent editor = (JTextComponent) getEditor().getEditorComponent();
        editor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                char ch = e.getKeyChar();
                // Arrows, Backspace and Delete bring no printable character. Completing after
                // Backspace would put back the text just removed.
                if (ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch))
                {
                    return;
                }
                // Only the text before the selection counts as typed. The selected tail is the
                // earlier completion, which this keystroke replaced.
                String typed = editor.getText().substring(0, editor.getSelectionStart());
                String match = findMatch(typed);
                if (match != null)
                {
                    getModel().setSelectedItem(match);
                    editor.setText(match);
                    editor.setCaretPosition(match.length());
                    // Selects back from the end to the typed length. For example, typing "ab"
                    // shows "Abbott" with "bott" selected, and the case of the item wins.
                    editor.moveCaretPosition(typed.length());
                }
            }
        });
    }

    /**
     * Returns the first item that starts with the text, ignoring case, or null.
     */
    protected String findMatch(String text)
    {
        // Every item starts with "", so empty text would always match the first item.
        if (text.length() == 0)
        {
            return null;
        }
        String lower = text.toLowerCase();
        for (int i = 0; i < getItemCount(); i++)
        {
            Object item = getItemAt(i);
            if (item != null && item.toString().toLowerCase().startsWith(lower))
            {
                return item.toString();
            }
        }
        return null;
    }
}
