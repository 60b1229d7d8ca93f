package belsatec.implant;

import java.util.Vector;

import belsatec.tools.DatabaseController;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * Operations the implant views delegate to, covering the library model and the implant being
 * edited.
 */
public interface IImplantActionController
{
	public DatabaseController getDatabaseController();
	public void addModelChangeListener(ModelChangeListener mcl);
	public void setImplantAdding(CImplantLib libModel);
	public void setAbutmentAdding(CAbutmentLib libModel);
	public void addAbutment(CAbutmentLib libModel);
	public void addAllImplants(Vector<CImplantLib> implants);
	public void setDefaultImplant(CImplantLib libModel);

	/**
	 * Match the currently added or manipulated implant with the selected library model.
	 * Take the values for manufacturer, productLine, model etc. from libModel.
	 * Tooth, position and rotation/angulation remain unchanged.
	 * Calculate the appropriate apical position, taking the rotation into account.
	 * The implant-properties-dialog is not closed.
	 * @param libModel : implant library model
	 */
	public void matchCurrentImplant(CImplantLib libModel);
	public void matchCurrentAbutment(CAbutmentLib libModel);
	/**
	 * The library methods may throw when the database operation fails.
	 */
	public void addLibraryImplant(CImplantLib libModel) throws Exception;
	public void updateLibraryImplant(CImplantLib libModel) throws Exception;
	public void deleteLibraryImplant(CImplantLib libModel) throws Exception;
	public void deleteLibraryImplants(String manufac, String prodLn) throws Exception;
	
	/**
	 * Match the current implant with the given planned/optimized implant.
	 * Calculate the appropriate apical position, taking the rotation into account.
	 * @param implant : implant, whose values should be applied with the current implant
	 */
	public void updateCurrentImplant(Implant implant);
	public void updateCurrentAbutment(Abutment abutment);
	/**
	 * The flag restricts the rotation to the intended axis only.
	 */
	public void axisRotateImplant(double value, boolean intendedOnly);
	public void deleteAbutmentOfCurrentImplant();
	
}
