package belsatec.implant;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import belsatec.tools.DatabaseController;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;

/**
 * Functionality for adding and deleting implants from the library.
 * implants are stored in the database and need to be loaded and removed from there
 * 
 */
public class ImplantLibrary {
	
	protected EventListenerList m_EventListeners = new EventListenerList();

	double[][] m_Implant;

	double m_Width = 5.0f;
	double m_Height = 10.0f;
	double m_PixelSize = 1.0f;
	Color m_Color = Color.BLUE;
	DatabaseController m_ImageController;
	
	// Hashtables containing the manufacturers, their product lines, and individual implants/abutments
	private Hashtable<String, Vector<String>> m_ProdLnByManufacImp = new Hashtable<String, Vector<String>>();
	private Hashtable<String, Vector<String>> m_ProdLnByManufacAbut = new Hashtable<String, Vector<String>>();
	private Hashtable<String, Vector<CImplantLib>> m_Implants = new Hashtable<String, Vector<CImplantLib>>();
	private Hashtable<String, Vector<CAbutmentLib>> m_Abutments = new Hashtable<String, Vector<CAbutmentLib>>();
	private Hashtable<String, CImplantLib> m_Crowns = new Hashtable<String, CImplantLib>();

	// holds the default implant and the current implant/abutment
	private CImplantLib m_DefaultImplant;
	private CImplantLib m_CurrentImplant;
	private CAbutmentLib m_CurrentAbutment;

	public ImplantLibrary(DatabaseController imageController) {
		m_ImageController = imageController;
	}
	
	/**
	 * Sets the pixel size used to scale the display dimensions.
	 * 
	 * @param pixelSize
	 */
	public void setPixelSize(double pixelSize) {
		m_PixelSize = pixelSize;
	}
	
	/**
	 * loads defined implants from database
	 */
	public void resetData() {
		if (m_ImageController.DBConnection())
		{
			// load implants from database and create implant product lines by manufacturer
			m_Implants = m_ImageController.getLibraryImplants();
			m_ProdLnByManufacImp = new Hashtable<String, Vector<String>>();
			m_Crowns = new Hashtable<String, CImplantLib>();
			
			Vector<String> prodLns = null;
			Enumeration<Vector<CImplantLib>> implantVecs = m_Implants.elements();
			while (implantVecs.hasMoreElements()) {
				Vector<CImplantLib> iVec = implantVecs.nextElement();
				// Only the first entry of each vector is read, so the manufacturer, product line
				// and external id of a key are taken as shared by all its entries. An empty vector
				// here throws.
				CImplantLib implant = iVec.get(0);
				String manu = implant.getManufacturer();
				String prodLn = implant.getProductLine();
				
				// external ids 300..399 are crowns
				int externalId = implant.getExternalId();
				// Crowns are keyed by model, and a later entry with the same model replaces an
				// earlier one. Crown groups are never added to the product line tables.
				if ((externalId > 299) && (externalId <400))
				{
					for (CImplantLib ilib : iVec)
					{
						// m_Crowns is rebuilt on reload, so it holds only crowns from this load.
						m_Crowns.put(ilib.getModel(), ilib);
					}
				}
				else if (m_ProdLnByManufacImp.containsKey(manu)) {
					prodLns = m_ProdLnByManufacImp.get(manu);
					// A product line is appended without a duplicate check, so two keys with the
					// same manufacturer and product line give it twice in the list.
					prodLns.add(prodLn);
				} else {
					prodLns = new Vector<String>();
					prodLns.add(prodLn);
					m_ProdLnByManufacImp.put(manu, prodLns);
				}
			}
			
			// sort alphabetically
			Enumeration<Vector<String>> implantProdLns = m_ProdLnByManufacImp.elements();
			while (implantProdLns.hasMoreElements()) {
				prodLns = implantProdLns.nextElement();
				// Plain String.compareTo ordering, so it is case sensitive and upper case sorts
				// before lower case.
				Collections.sort(prodLns, new Comparator<String>(){
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});	
			}
			// implant library changed
			fireModelChangeEvent(3);
			
			// load abutments from database and create abutment product lines by manufacturer
			m_Abutments = m_ImageController.getLibraryAbutments();
			m_ProdLnByManufacAbut = new Hashtable<String, Vector<String>>();
			
			prodLns = null;
			Enumeration<Vector<CAbutmentLib>> abutmentVecs = m_Abutments.elements();
			while (abutmentVecs.hasMoreElements()) {
				Vector<CAbutmentLib> aVec = abutmentVecs.nextElement();
				CAbutmentLib abutment = aVec.get(0);
				String manu = abutment.getManufacturer();
				String prodLn = abutment.getProductLine();
				if (m_ProdLnByManufacAbut.containsKey(manu)) {
					prodLns = m_ProdLnByManufacAbut.get(manu);
					prodLns.add(prodLn);
				} else {
					prodLns = new Vector<String>();
					prodLns.add(prodLn);
					m_ProdLnByManufacAbut.put(manu, prodLns);
				}
			}
			
			// sort alphabetically
			Enumeration<Vector<String>> abutProdLns = m_ProdLnByManufacAbut.elements();
			while (abutProdLns.hasMoreElements()) {
				prodLns = abutProdLns.nextElement();
				Collections.sort(prodLns, new Comparator<String>(){
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});
			}
			// abutment library changed
	        fireModelChangeEvent(5);
		}
	}

	/**
	 * Adds an implant entry to the database and local hashtables
	 * 
	 * @param implant object to be added
	 * @throws Exception
	 */
	public void addImplant(CImplantLib implant) throws Exception {
		// Add the implant and get the result back
		implant = m_ImageController.addLibraryImplant(implant);
		
		// get manufacturer and product line
		String imanu = implant.getManufacturer();
		String iprodLn = implant.getProductLine();

		// Get vector of implants for manufacturer | product_line
		String pl = imanu + "|" + iprodLn; 
		Vector<CImplantLib> v = m_Implants.get(pl);
		// A new key means a new product line. It is added to the existing manufacturer's list, or
		// a new list is made when the manufacturer is unknown.
		if (v == null) {
			boolean manuFound = false;
			int i = 0;
			Enumeration keys = m_ProdLnByManufacImp.keys();
			while (keys.hasMoreElements()) {
				String manu = (String) keys.nextElement();
				if (!manu.equals(imanu)) {
					i++;
					continue;
				} else {
					manuFound = true;
					Vector<String> prodLines = m_ProdLnByManufacImp.get(manu);
					// The new product line is appended at the end, so the list is no longer sorted
					// until resetData runs again.
					prodLines.add(iprodLn);
					v = new Vector<CImplantLib>();
					v.add(implant);
					m_Implants.put(pl, v);
					break;
				}
			}
			if (manuFound == false) {
				Vector<String> prodLines = new Vector<String>();
				prodLines.add(iprodLn);
				m_ProdLnByManufacImp.put(imanu, prodLines);

				v = new Vector<CImplantLib>();
				v.add(implant);
				m_Implants.put(pl, v);
			}
		} else {
			v.add(implant);
		}
		// Only the implant tables are updated here. Abutments and crowns are left as they are.
		fireModelChangeEvent(3);
	}

	/**
	 * Updates a library implant entry
	 * 
	 * @param implant object to be updated
	 * @throws Exception
	 */
	public void updateImplant(CImplantLib implant) throws Exception {
		// The local tables are not changed. Listeners are notified, but the cached implant keeps
		// its old values until resetData runs.
		implant = m_ImageController.updateLibraryImplant(implant);
        fireModelChangeEvent(3);
	}
	
	/**
	 * Deletes implants for a manufacturer/product line.
	 * 
	 * @param manufac
	 * @param prodLn
	 * @throws Exception
	 */
	public void deleteImplants(String manufac, String prodLn) throws Exception {
		Vector<CImplantLib> deleteTargets = new Vector<CImplantLib>();
		// When both arguments are null, nothing is collected and an empty list is passed on to the
		// controller.
		if (manufac == null)
		{
			if (prodLn != null)
			{
				// delete all implant entries with this product line regardless of manufacturer
				Enumeration keys = m_Implants.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					// Matching is on the key suffix after the "|", so product line "B" does not
					// match a key that ends in "...XB".
					if (key.endsWith("|" + prodLn))
					{
						deleteTargets.addAll(m_Implants.get(key));
					}
				}
			}
		}
		else
		{
			if (prodLn == null)
			{   
				// delete all implant entries with this manufacturer regardless of product line
				Enumeration keys = m_Implants.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					// The trailing "|" keeps manufacturer "A" from matching keys of manufacturer
					// "AB".
					if (key.startsWith(manufac+"|"))
					{
						deleteTargets.addAll(m_Implants.get(key));
					}
				}
			}
			else
			{
				String fullKey = manufac + "|" + prodLn;
				Enumeration keys = m_Implants.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					if (key.equals(fullKey))
					{
						deleteTargets.addAll(m_Implants.get(key));
					}
				}
			}
		}
		m_ImageController.deleteLibraryImplants(deleteTargets);
		// Reloading from the database rebuilds the local tables, so they are not edited here.
		resetData();
	}
	
	/**
	 * Deletes a single implant entry.
	 * 
	 * @param implant
	 * @throws Exception
	 */
	public void deleteImplant(CImplantLib implant) throws Exception {
		m_ImageController.deleteLibraryImplant(implant);
		resetData();
	}
	
	/**
	 * The live tables are returned, not copies. Changes a caller makes show up here, and resetData
	 * swaps in new instances.
	 */
	public Hashtable<String, Vector<String>> getImplantProdLinesByManufacturer() {
		return m_ProdLnByManufacImp;
	}

	public Hashtable<String, Vector<String>> getAbutmentProdLinesByManufacturer() {
		return m_ProdLnByManufacAbut;
	}

	public Hashtable<String, Vector<CImplantLib>> getImplants() {
		return m_Implants;
	}

	public Hashtable<String, CImplantLib> getCrowns() {
		return m_Crowns;
	}

	public Hashtable<String, Vector<CAbutmentLib>> getAbutments() {
		return m_Abutments;
	}

	/**
	 * Checks if the default implant is set.
	 * 
	 * @return boolean
	 */
	public boolean defaultIsSet() {
		if (m_DefaultImplant == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Checks if any implant is set.
	 */
	public boolean currentImplantIsSet() {
		if (m_CurrentImplant == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Checks if any abutment is set.
	 */
	public boolean currentAbutmentIsSet() {
		if (m_CurrentAbutment == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Sets the default implant
	 * 
	 * @param defImplant
	 */
	public void setDefaultImplant(CImplantLib defImplant) {
		m_DefaultImplant = defImplant;
	}

	/**
	 * Sets the implant.
	 * 
	 * @param currImplant
	 */
	public void setCurrentImplant(CImplantLib currImplant) {
		m_CurrentImplant = currImplant;
	}

	/**
	 * Sets the abutment.
	 * 
	 * @param currAbutment
	 */
	public void setCurrentAbutment(CAbutmentLib currAbutment) {
		m_CurrentAbutment = currAbutment;
	}

	public CImplantLib getDefautlImplant() {
		return m_DefaultImplant;
	}

	public CImplantLib getCurrentImplant() {
		return m_CurrentImplant;
	}

	public CAbutmentLib getCurrentAbutment() {
		return m_CurrentAbutment;
	}

	/**
	 * Returns according to defined selection order (implant -> abutment -> default)
	 */
	public Color getImplantColor() {
		if (m_CurrentImplant != null) {
			return m_CurrentImplant.getColor();
		} else if (m_CurrentAbutment != null) {
			return m_CurrentAbutment.getColor();
		} else if (defaultIsSet()) {
			return m_DefaultImplant.getColor();
		}
		return m_Color;
	}

	public Color getDefaultImplantColor() {
		return m_Color;
	}

	public void setDimensions(double width, double height) {
		// The stored size is in scaled units. getLength and getDiameter divide by the pixel size
		// again, so with no implant set they return width or height multiplied and then divided by
		// the same value.
		m_Width = width*m_PixelSize;
		m_Height = height*m_PixelSize;
	}

	/**
	 * Returns according to defined selection order (implant -> abutment -> default) and adjusted to pixel size
	 */
	public double getLength() {
		double length;
		if (m_CurrentImplant != null) {
			length = m_CurrentImplant.getLength() / m_PixelSize;
		} else if (m_CurrentAbutment != null) {
			length = m_CurrentAbutment.getAbutmentLength() / m_PixelSize;
		} else if (defaultIsSet()) {
			length = m_DefaultImplant.getLength() / m_PixelSize;
		} else {
			length = m_Height/m_PixelSize;
		}
		return length;
	}

	/**
	 * Returns according to defined selection order (implant -> abutment -> default) and adjusted to pixel size
	 */
	public double getDiameter() {
		double diam;
		if (m_CurrentImplant != null) {
			diam = m_CurrentImplant.getDisplayDiameter() / m_PixelSize;
		} else if (m_CurrentAbutment != null) {
			diam = m_CurrentAbutment.getPlatformDiameter() / m_PixelSize;
		} else if (defaultIsSet()) {
			diam = m_DefaultImplant.getDisplayDiameter() / m_PixelSize;
		} else {
			diam = m_Width / m_PixelSize;
		}
		return diam;
	}

	/**
	 * Returns an implant shape according to target resolution.
	 * 
	 * @return the created shape
	 */
	public RectangularShape getImplantShape(boolean horizontal, double scale) {
		// A scale of zero or below falls back to 1, so the shape size is never scaled to nothing
		// or flipped by a negative factor.
		if (scale <= 0) scale = 1;
		int width = (int) (scale * getDiameter());
		int height = (int) (scale * getLength());
		RectangularShape shape = null;
			if (horizontal) {
				// A horizontal view shows the cross-section, so a circle of the diameter is drawn
				// and the length is ignored. The 1 is taken off so the outline stays inside width
				// by width pixels.
				shape = new Ellipse2D.Float(0, 0, width - 1, width - 1);
			} else {
				shape = new Rectangle2D.Float(0, 0, width - 1, height - 1);
			}
		return shape;
	}

	/**
	 * Adds the specified model change listener.
	 * 
	 * @param mcl model change listener
	 */
	public void addModelChangeListener(ModelChangeListener mcl) {
		m_EventListeners.add(ModelChangeListener.class, mcl);
	}

	/**
	 * Removes the specified model change listener.
	 * 
	 * @param mcl model change listener
	 */
	public void removeModelChangeListener(ModelChangeListener mcl) {
		m_EventListeners.remove(ModelChangeListener.class, mcl);
	}

	/**
	 * Fires an implant model changed event.
	 */
	protected void fireModelChangeEvent(int type) {
		ModelChangeEvent changeEvent = new ModelChangeEvent(this, type);

		Object[] listeners = m_EventListeners.getListenerList();
		// EventListenerList stores class and listener in pairs, so the listener sits right after
		// its class entry.
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(changeEvent);
			}
		}
	}

}
