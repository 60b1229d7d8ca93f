/*
 * Accepts a grid size as row and column counts, and a request to remove a glass panel.
 */
package belsatec.ui;

public interface IGridSizeReceiver 
{
    public void setGridSize(int numRows, int numColumns);
    
    public void removeGlassPanel();
}
