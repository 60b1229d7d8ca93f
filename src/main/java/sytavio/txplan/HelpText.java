/*
 * Holds a help popup's title and its lines of help text.
 */
package sytavio.txplan;

public class HelpText {
  public String m_Title;
  public String[] m_Help;
  public HelpText(String title, String[] help) {
    m_Title = title;
    m_Help = help;
  }
}
