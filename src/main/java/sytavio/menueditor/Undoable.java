/*
 * Named editor action; by default unDo and doIt do nothing, and reDo repeats doIt.
 */
package sytavio.menueditor;

public class Undoable 
{
    private String m_Name;

    public Undoable(String name)
    {
        m_Name = name;
    }
    
    public String getName()
    {
        return m_Name;
    }

    public void unDo()
    {
    }

    public void reDo()
    {
        doIt();
    }

    public void doIt() 
    {
    }
}
