/*
 * Dialog subclass of DicomStorageDlg that adds no behaviour: its constructor forwards the
 * application, imaging proxy, parent component, patient, user, DICOM AE, default AE title, decoded
 * images, study and ps3 flag to the superclass.
 */
package torrotor.dicom;

import java.awt.Component;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;

import renvitec.dicom.DicomStorageDlg;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * 3D version of DICOM disk storing dlg.
 */
public class DicomStorage3DDlg extends DicomStorageDlg {

    public DicomStorage3DDlg(IRxApplication app, Component parent, IImagingProxy iProxy,
                             CPatient patient, CUser user, CDicomAe dicomAe, String defAEtitle,
                             LinkedList<CDecodedImage> dimages, CStudy study, boolean ps3Enabled) {
        // The superclass takes the proxy before the parent component, plus an eleventh argument
        // that is passed here as null.
        super(app, iProxy, parent, patient, user, dicomAe, defAEtitle, dimages, study, ps3Enabled, null);
    }

    /**
     * Adding additional controls
     * Do "nothing"
     */
    private void add3DControls() {
    }
}
