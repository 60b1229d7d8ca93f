/*
 * Mediates implant and abutment library access through the imaging proxy and locates implant
 * geometry files. Library reads turn the proxy's flat lists into tables keyed by manufacturer and
 * product line. Reading implants also migrates records lacking a display diameter and can raise a
 * one-time deprecation alert through the shared m_LibImplantCheck flag. Geometry lookups prefer a
 * local folder beside the working directory and otherwise download through the base proxy into the
 * temp directory.
 */
package belsatec.tools;

import java.awt.Frame;
import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

import belsatec.res.img.ResImg;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.ImplantLib;

public class DatabaseController {

    protected IImagingProxy m_ImagingProxy = null;
    protected IBaseProxy m_BaseProxy = null;
    protected Frame m_Frame = null;
    /**
     * Starts true and is cleared by the first deprecation alert, which switches off both the alert
     * and the migration in later getLibraryImplants calls on this instance.
     */
    protected boolean m_LibImplantCheck = true;

    /**
     * Either proxy may be null; a null imaging proxy turns add, update and delete into no-ops via
     * DBConnection.
     */
    public DatabaseController(Frame m_Frame, IImagingProxy iProxy, IBaseProxy bProxy)
    {
        this.m_Frame = m_Frame;
        this.m_ImagingProxy = iProxy;
        this.m_BaseProxy = bProxy;
    }

    /**
     * Only tests that the imaging proxy reference is set; it sends no request to the server.
     */
    public boolean DBConnection()
    {
        if(m_ImagingProxy == null)
            return false;
        else
            return true;
    }

    //ImplantLib Db Tasks

    public CImplantLib addLibraryImplant(CImplantLib implant) throws Exception
    {
        ImplantLib implantLib = implant.getImplantLib();
            // Without a proxy the returned wrapper holds the same unchanged ImplantLib; otherwise
            // it wraps whatever the insert returns. Proxy exceptions propagate to the caller.
            if(DBConnection())
            {
                    implantLib = m_ImagingProxy.insertLibraryImplant(implant.getImplantLib());
            }
            implant = new CImplantLib(implantLib);
            return implant;

    }

    public CImplantLib updateLibraryImplant(CImplantLib implant) throws Exception
    {
        ImplantLib implantLib = implant.getImplantLib();
            if(DBConnection())
            {
                    // The old and new records are both sent so the server can match the stored row
                    // before replacing it.
                    implantLib = m_ImagingProxy.updateLibraryImplant(implant.getOldImplantLib(), implant.getImplantLib());
            }
            implant = new CImplantLib(implantLib);
            return implant;

    }

    public void deleteLibraryImplants(Vector<CImplantLib> implants) throws Exception
    {
        // The first failing delete throws and stops the loop; implants already processed stay
        // marked.
        for(CImplantLib implant : implants)
        {
            deleteLibraryImplant(implant);
        }

    }

    public void deleteLibraryImplant(CImplantLib implant) throws Exception
    {
            if(DBConnection())
            {
                    // Marks the record with status 3 and sends it as an update rather than
                    // removing it; with no proxy not even the status changes.
                    implant.getImplantLib().setStatus(3);
                    m_ImagingProxy.updateLibraryImplant(implant.getOldImplantLib(), implant.getImplantLib());
            }
    }

    public Hashtable<String,Vector<CImplantLib>> getLibraryImplants()
    {
        Hashtable<String,Vector<CImplantLib>> cimplants = new Hashtable<String, Vector<CImplantLib>>();
        try
            {
                // Unlike add and update this does not check DBConnection; a null proxy throws
                // inside the try and an empty table is returned.
                LinkedList<ImplantLib> implants = m_ImagingProxy.getLibraryImplants();
                // Copied before the loop so that after an alert clears the field, user implants
                // later in this same pass are still migrated.
                boolean userLibraryCheck = m_LibImplantCheck;
                for(ImplantLib implant : implants)
                {
                    //Implants without displayDiam come from an old library version:
                    //user implants (no external ID) are updated, others trigger a deprecation alert.
                    if(userLibraryCheck && implant.getDisplayDiam() == 0)
                    {
                        if(implant.getExternalID()==0)
                        {
                            CImplantLib cimplant = new CImplantLib(implant);
                            // The occlusal diameter is passed as both first and third argument,
                            // filling the missing display diameter.
                            cimplant.setDiameters(implant.getOcclusalDiam(), implant.getApicalDiam(), implant.getOcclusalDiam());
                            // The updated wrapper is not used further; the entry added below is
                            // built from the record as it was read.
                            updateLibraryImplant(cimplant);

                        }
                        else if(m_LibImplantCheck)
                        {
                            libraryDepricationAlert();
                        }
                    }

                    String manu = implant.getManufacturer();
                    String prodLn = implant.getProductLine();
                    // Two implants with manufacturer "M" and product line "P" land in one Vector
                    // under "M|P"; a null part becomes the text "null".
                    String key = manu+"|"+prodLn;
                    CImplantLib cimplant = new CImplantLib(implant);
                    if(cimplants.containsKey(key))
                    {
                        Vector<CImplantLib> v = cimplants.get(key);
                        v.add(cimplant);
                    }
                    else
                    {
                        Vector<CImplantLib> v = new Vector<CImplantLib>();
                        v.add(cimplant);
                        cimplants.put(key, v);
                    }
                }
                return cimplants;
            }
            catch(Exception e)
            {
                // Any failure, including one from the migration update, ends the loop and returns
                // the entries grouped so far.
                e.printStackTrace(System.out);
                return cimplants;
            }
    }


    protected void libraryDepricationAlert()
    {
            JOptionPane.showMessageDialog(m_Frame, ResImg.MSG_IMPLANT_LIBRARY_DEPRECATED, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            // Cleared after the dialog so later reads neither alert nor migrate.
            m_LibImplantCheck = false;
    }

    public String getImplantStlFile(String stlPath)
    {
        // Strip a leading path up to the implants folder to get a relative path.
        if (stlPath.startsWith("geometries")) {
                String imp = "implants";
                // Example: "geometries/implants/M/stl/a.stl" keeps everything after "implants/",
                // giving "M/stl/a.stl".
                stlPath = stlPath.substring(stlPath.indexOf(imp) + imp.length() + 1);
            }
        String absolutPath = null;
        //Download the StlFile if doesn't exits on the client
        String userDir = System.getProperty("user.dir");
        String temp = System.getProperty("java.io.tmpdir");
        File romexisFile = new File(userDir);
        romexisFile = romexisFile.getParentFile();
        // With user.dir "/app/bin" the parent is "/app", so the file is looked up as
        // "/app/geometries/implants/M/stl/a.stl".
        File stlFile = new File(romexisFile, "geometries/implants/"+stlPath);
        try
            {
                File stlFolder = new File(stlFile.getParent());
                // When the local folder or file is absent the file is downloaded into the temp directory
                // under its bare name, so equal names from different folders share one temp file.
                if (!stlFolder.exists() || !stlFile.exists())
                {
                    stlFile = new File(temp, stlFile.getName());
                    absolutPath = stlFile.getAbsolutePath();
                    ExportTools.downloadFile(m_BaseProxy, "geometries/implants/",
                                        stlPath, absolutPath);

                }
                else
                {
                    absolutPath = stlFile.getAbsolutePath();
                }
            }
            catch(Exception ex)
            {
                // A failed download returns null so callers can tell no usable file exists.
                absolutPath = null;
                ex.printStackTrace(System.out);
            }

            return absolutPath;
    }

    public String getVoxFile(String stlPath)
    {
        // Maps the STL path to its voxel twin: "M/stl/a.stl" becomes "M/vox/a.vox"; replace
        // changes every occurrence, not just the first.
        String voxPath = stlPath.replace("/stl/", "/vox/");
        voxPath = voxPath.replace(".stl", ".vox");

        // Strip a leading path up to the implants folder to get a relative path.
        if (voxPath.startsWith("geometries")) {
                String imp = "implants";
                voxPath = voxPath.substring(voxPath.indexOf(imp) + imp.length() + 1);
            }

        String absolutPath = null;
             //Download the VoxFile if doesn't exits on the client
             String userDir = System.getProperty("user.dir");
             String temp = System.getProperty("java.io.tmpdir");
             File romexisFile = new File(userDir);
             romexisFile = romexisFile.getParentFile();
             File stlFile = new File(romexisFile, "geometries/implants/"+ voxPath);
             try
             {
                 File stlFolder = new File(stlFile.getParent());
                 if (!stlFolder.exists() || !stlFile.exists())
                 {
                     stlFile = new File(temp, stlFile.getName());
                     absolutPath = stlFile.getAbsolutePath();
                     ExportTools.downloadFile(m_BaseProxy, "geometries/implants/",
                                                     voxPath, absolutPath);

                 }
                 else
                 {
                     absolutPath = stlFile.getAbsolutePath();
                 }
             }
             catch(Exception ex)
             {
                 // Unlike the STL lookup, failures here return null without printing the stack
                 // trace.
                 absolutPath = null;
             }
            return absolutPath;
    }

    public Hashtable<String,Vector<CAbutmentLib>> getLibraryAbutments()
    {
        Hashtable<String,Vector<CAbutmentLib>> cabutments = new Hashtable<String, Vector<CAbutmentLib>>();
        try
            {
                // Grouped with the same manufacturer|productLine key as implants, but with no
                // deprecation check or migration.
                LinkedList<AbutmentLib> abutment = m_ImagingProxy.getLibraryAbutments();
                for(AbutmentLib implant : abutment)
                {
                    String manu = implant.getManufacturer();
                    String prodLn = implant.getProductLine();
                    String key = manu+"|"+prodLn;
                    CAbutmentLib cabutment = new CAbutmentLib(implant);
                    if(cabutments.containsKey(key))
                    {
                        Vector<CAbutmentLib> v = cabutments.get(key);
                        v.add(cabutment);
                    }
                    else
                    {
                        Vector<CAbutmentLib> v = new Vector<CAbutmentLib>();
                        v.add(cabutment);
                        cabutments.put(key, v);
                    }
                }
                return cabutments;
            }
            catch(Exception e)
            {
                e.printStackTrace(System.out);
                return cabutments;
            }
    }

}
