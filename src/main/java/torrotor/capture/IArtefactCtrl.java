package torrotor.capture;

/**
 * What the CBCT capture dialog asks of the volume view while it removes artefacts: re-running
 * the reconstruction, the HU correction choice and the view's lookup table.
 */
public interface IArtefactCtrl {
    public boolean reReconstruct();
    public boolean useHUCorrection();
    public int[] getLookupTable();
    public void lookupTableChanged();
    public void refreshLookupTable();
}
