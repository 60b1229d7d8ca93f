/*
 * Creates one shared RadiologyModule that ties a radiology controller and an x-ray radiology panel
 * to the dental record supplied by the application's services. createModule has to be called
 * before getInstance returns anything other than null, and later calls are ignored. If the dental
 * record service is missing, returns something other than a DentalRecord, or construction throws,
 * the instance still exists but both getters return null.
 */
package renvitec.module;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.MultiImageFrame;

import sytavio.radiology.RadiologyController;
import sytavio.ui.DentalRecord;

import renvitec.ui.RadiologyPanel;
import renvitec.ui.RadiologyPanelXray;

import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImagingServices;

public class RadiologyModule {
    
    private DentalRecord m_DR;
    private RadiologyPanelXray m_2dRadiologyPanel;
    private RadiologyController m_radController;
    
    /**
     * The single instance; it stays null until createModule is called.
     */
    private static RadiologyModule m_Instance;
    
    private RadiologyModule(IRxApplication app, IImagingServices imgServices, 
            MultiImageFrame xrayModuleImgFrame, IImgOverviewListener overview){
        try{
            Object drServices = app.getServiceProvider(IDentalRecordServices.class);
            if(drServices != null){
                Object o = ((IDentalRecordServices)drServices).getDentalRecord();
                // The controller and panel are only built when a real DentalRecord is available,
                // so both stay null otherwise.
                if(o != null && o instanceof DentalRecord){
                    m_DR = (DentalRecord)o;
                    m_radController = RadiologyController.getInstance();
                    if(imgServices != null){
                        // Registering the controller makes the imaging services report loaded
                        // images to it; without imaging services this step is skipped but setup
                        // continues.
                        imgServices.registerImageLoadListener(m_radController);
                    }
                    m_radController.addResources(overview);
                    m_2dRadiologyPanel = new RadiologyPanelXray(m_DR, xrayModuleImgFrame);
                }
            }else{
                RxLogWriter.writeLogMsg("RadiologyModule: cannot initialize, Dental Record missing!");
            }
        }catch(Exception e){
            RxLogWriter.writeLogMsg("RadiologyModule: failed to create Module: ", e);
        }
    }
    
    public static void createModule(IRxApplication app, IImagingServices imgServices, 
            MultiImageFrame xrayModuleImgFrame, IImgOverviewListener overview){
        // Only the first call builds the module; later arguments are discarded.
        if(m_Instance == null){
            m_Instance = new RadiologyModule(app, imgServices, xrayModuleImgFrame, overview);
        }
    }
    public static RadiologyModule getInstance(){
        return m_Instance;
    }
    public RadiologyPanel getXrayRadiologyPanel(){
        return m_2dRadiologyPanel;
    }
    public RadiologyController getRadiologyController(){
        return m_radController;
    }
    
}
