/*
 * Connects the host application to the dental record. initModule must run first: it keeps the
 * application, loads the clinical content menus and builds and initialises the DentalRecord. It
 * then registers the record services and this patient interface with the application and creates
 * the admin module. Most other methods delegate to that record or admin module and fail on null
 * before initModule runs. loadServices fetches the imaging services later, and getPatientImages
 * combines them with the patient stored by setPatient.
 */
package sytavio.module;

import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;

import renvitec.module.DRImagingModule;

import sytavio.admin.AdminModuleDR;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalRecordServices;
import sytavio.ui.DentalRecord;

import evronia.iclient.IDentalRecordServices;
import evronia.iserver.IDentalRecordProxy;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IDRPatient;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The dental record module. It is wrapped by DRImagingModule, which hands on the application,
 * the patient and the user; it holds the DentalRecord and offers its services to the other modules.
 */
public class DRModule implements IDRPatient
{
   private DRImagingModule      m_ImagingModule;
   private IRxApplication       m_App;
   private DentalRecord         m_DR;
   private DentalRecordServices m_DentalRecordServices;
   private AdminModuleDR        m_AdminModule;
   private IImagingServices     m_ImagingServices;
   private IDRImagingServices   m_DRImagingServices;
   private I3DImagingServices   m_3DImagingServices;
   private CPatient             m_CPatient;

   public DRModule(DRImagingModule imagingModule)
   {
      m_ImagingModule = imagingModule;
   }

   public void initModule(IRxApplication app) throws Exception
   {
      m_App = app;

      IBaseProxy baseProxy = app.getBaseProxy();
      IDentalRecordProxy dentalRecordProxy = app.getDentalRecordProxy();
      IResourceProxy resourceProxy = app.getResourceProxy();

      // Loaded before the record is built because the constructor takes the menus.
      RootDesc clinicalContent = DentalRecord.loadMenus(dentalRecordProxy);

      m_DR = new DentalRecord(false, clinicalContent, app);
      m_DR.init(this, baseProxy, dentalRecordProxy, resourceProxy);

      // An anonymous subclass, so only the image-export note is redirected and the other services
      // come unchanged from DentalRecordServices.
      m_DentalRecordServices = new DentalRecordServices(m_DR)
      {
         // the imaging modules' export threads note each exported image: the record takes the note on the event thread
         public void insertImageExportedCaseHistoryNote(final CImage image, final CUser au)
         {
            // On the event thread the note is written directly, because
            // SwingUtilities.invokeAndWait throws if called from that thread.
            if (SwingUtilities.isEventDispatchThread())
            {
               super.insertImageExportedCaseHistoryNote(image, au);
               return;
            }
            try
            {
               // The lambda calls this override again on the event thread, where it takes the
               // direct branch; the calling thread blocks until the note is written.
               SwingUtilities.invokeAndWait(() -> insertImageExportedCaseHistoryNote(image, au));
            }
            catch (Exception e)
            {
               // Interruption or an exception in the note is logged and not passed back to the
               // exporting thread.
               RxLogWriter.writeLogMsg("insertImageExportedCaseHistoryNote failed", e);
            }
         }
      };
      // Registered under the interface classes so other modules can look the services up through
      // the application.
      app.registerService(IDentalRecordServices.class, m_DentalRecordServices);
      app.registerService(IDRPatient.class, this);

      // Created last; setUser relies on it.
      m_AdminModule = new AdminModuleDR(dentalRecordProxy, app.getMainFrame());
   }

   /** The virtual patient, of patient type 2, is stored as a patient of its own; the record keeps no other link. */
   public CPatient insertVirtualPatient(CPatient templatePatient, CPatient cpatient) throws Exception
   {
      return m_App.getResourceProxy().insertCPatient(cpatient);
   }

   public void loadServices()
   {
      // The application returns these by interface class. The getters and getPatientImages read
      // them, so this must run before they are used.
      m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
      m_DRImagingServices = (IDRImagingServices) m_App.getServiceProvider(IDRImagingServices.class);
      m_3DImagingServices = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
   }

   public void createUI()
   {
      m_DR.createUI(m_App.getMainFrame());
   }

   public void addImagingComponent(JComponent c, JComponent overview)
   {
      m_DR.addImagingComponent(c, overview);
   }

   public JComponent getMainPanel()
   {
      return m_DR.getMainPanel();
   }

   public void exitModule()
   {
      m_DR.doExit();
   }

   public int getHelpCode()
   {
      return m_DR.getHelpCode();
   }

   public void setSelected()
   {
   }

   public void frameMoved()
   {
   }

   public IAdminModule getAdminModule()
   {
      return m_AdminModule;
   }

   public boolean canClose()
   {
      return m_DR.canClose();
   }

   public void setPatient(CPatient cpatient)
   {
      // Kept for getPatientImages as well as passed to the record.
      m_CPatient = cpatient;
      m_DR.setPatient(cpatient);
   }

   public void setUser(CUser cuser)
   {
      m_DR.setUser(cuser);
      m_AdminModule.setUser(cuser);
   }

   public DentalRecordServices getDentalRecordServices()
   {
      return m_DentalRecordServices;
   }

   public IRxApplication getApp()
   {
      return m_App;
   }

   public IImagingServices getImaginServices()
   {
      return m_ImagingServices;
   }

   public IDRImagingServices getDRImaginServices()
   {
      return m_DRImagingServices;
   }

   public I3DImagingServices get3DImaginServices()
   {
      return m_3DImagingServices;
   }

   /** The image infos of the current patient, as the imaging view of the record lists them. */
   public LinkedList<ImageInfo> getPatientImages()
   {
      // Needs loadServices and setPatient first; the result is cast to LinkedList.
      return (LinkedList<ImageInfo>) m_DRImagingServices.getImageInfos(m_CPatient);
   }
}
