/*
 * Sends the loaded image, its patient and a thumbnail over a TCP socket on port 8083 to a host the
 * user types in. Each message is a newline-terminated, semicolon-separated UTF-8 header line, and
 * some are followed by a binary payload of the length they announce. The constructor pre-fills the
 * host from local setting 400. onOK saves the typed host back under the same key and opens the
 * socket. It then writes an opening FULLIMAGE line, a patient line, an IMAGE line with a thumbnail
 * when one can be made, and then FULLIMAGE lines carrying full image data. Any exception shows an
 * error dialog; the socket is closed and the dialog disposed either way.
 */
package renvitec.ui;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.res.ImagingLabels;

import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

/**
 * This dialog sends the loaded image(s) to an iOS device
 */

public class SendToiPhoneDlg extends RxDialog {

	public CLocalSettings m_CLocalSettings;
	public CPatient m_CPatient;
	public CDecodedImage m_CDImage;

	private RxTextField m_HostNameField;
	protected IRxApplication m_App;
	/**
	 * Optional prepared image. When it is set, it replaces cdimage.getDisplayImage(true) as the
	 * source for both the thumbnail input and the full image.
	 */
	private BufferedImage m_SingleImage;

	public SendToiPhoneDlg(IRxApplication app, Frame owner,
			CDecodedImage cdimage, BufferedImage mf, CLocalSettings cs,
			CPatient cp) {
		super(owner, ResImg.L_SEND_TO_IPHONE, true, true);
		m_App=app;
		m_CDImage = cdimage;
		m_CLocalSettings = cs;
		m_CPatient = cp;
		m_SingleImage = mf;

		setHelpText("<html>Enter the iOS device IP address below<br>" +
			    "to send the currently opened images to iRomexis");
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		m_HostNameField = new RxTextField(16);
		String[] labels = { ImagingLabels.L_HostName };
		JComponent[] fields = { m_HostNameField };
		JPanel ipanel = PanelFactory.createInputPanel(labels, fields, null);
		panel.add(ipanel);
		// This is the same key 400 that onOK writes, so the last host used is shown again next
		// time.
		String hostname=CLocalSettings.getStringVal(400,"myphone.ip.addr");
		m_HostNameField.setText(hostname);
		add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(getOwner());
	}



	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {
 Socket s=null;
 try{
  String outmsg1;
  byte[] data;
	 CDecodedImage cdimage = m_CDImage;
	 CImage ci = cdimage.getCImage();
	 ImageInfo ii = cdimage.getImageInfo();

	 LocalSetting hostname = new LocalSetting();
	 hostname.setStringValue(m_HostNameField.getText());
     // The host is saved before connecting, so it is kept even if the connection then fails.
     updateSetting(400, hostname);

	 s=new Socket(m_HostNameField.getText(),8083);
	OutputStream out=  s.getOutputStream();
	// The first line pairs the patient's person ID with the image ID.
	outmsg1="FULLIMAGE;"+m_CPatient.getPersonID()+";"+ cdimage.getImageID()+"\n";
	System.out.print(outmsg1);
	data = outmsg1.getBytes(Charset.forName("UTF-8"));
	out.write(data,0,data.length);

		// Send patient info
		StringBuffer outmsg = new StringBuffer(1024);
		Person p = m_CPatient.getPerson();

		int pidUsage = RxSettings.getGN(52, 0);
		int dob = p.getDateOfBirth();
		String m_DispID = null;
		// Setting 52 picks the displayed ID: 0 uses the external ID and 1 the other ID. Any other
		// value, or an empty result, falls back to the numeric person ID.
		if (pidUsage == 0)
			m_DispID = p.getExternalID();
		else if (pidUsage == 1)
			m_DispID = p.getOtherID();

		if (m_DispID == null || m_DispID.length() == 0)
			m_DispID = Integer.toString(p.getPersonID());

		// Patient line fields: person ID, displayed ID, the literal 1, the birth date (or "-" when
		// dob is not positive), gender and name.
		outmsg.append(p.getPersonID() + ";" + m_DispID +  ";" +
			    "1;" + (dob > 0 ? RxTimeTools.formatDate(dob) : "-") + ";" +
			     p.getGender() + ";" + CPerson.getName(p, 0) + "\n");
		data = outmsg.toString().getBytes(Charset.forName("UTF-8"));
		out.write(data,0,data.length);
		System.out.println(outmsg.toString());
				// Image info and thumbnail
			String image_info_string =	    ii.getImageID() + ";" +
			    ii.getImageType() + ";" +
			    ii.getImageSubType() + ";" +
			    RxTimeTools.formatDate(ii.getImageDate()) +
		     ";" + RxTimeTools.formatTime(ii.getImageTime()) +
		     ";" + ii.getPatientID() + ";"+ii.getImageDate()+";"+ii.getImageTime()+";";
		// image_info_string already ends with ';', so any comment becomes its last field, and the
		// IMAGE header then adds ';' and the payload length.
		String com = cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		if (com != null)
			image_info_string=image_info_string+com;
		// This 140×116 ARGB buffer is passed to every readAndScaleImage call below.
		BufferedImage thumb=new BufferedImage(140,116,BufferedImage.TYPE_INT_ARGB);


    BufferedImage disp = m_SingleImage == null ?
    		cdimage.getDisplayImage(true) : m_SingleImage;
    byte[]  arrImageD = null;
    if (disp != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ImageIO.write(disp, "png", bos);
      arrImageD = bos.toByteArray();
      bos.close();
    }
    // A thumbnail is tried from the PNG bytes or from the raw image. For raw data the middle
    // frame, numFrames/2, is used, for example frame 5 of 10.
    if (arrImageD != null || ci.getRawImage()!=null) {
    	boolean stack=false;
    	ImageAttrib	uidAttrib=ci.getAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
    	if (uidAttrib!=null)stack=true;
    	// Stack mode applies when an AT_SMARTPAN_INSTANCE_UID attribute exists or when the image
    	// is type 5 with subtype 1.
    	if (ii.getImageType() == 5	&&
    			ii.getImageSubType() == 1)
    			stack=true;
    			byte[] arrImage = ImageTools.readAndScaleImage(null,arrImageD,
    					ci.getRawImage(),(ci.getRawImage()!=null?
    							ci.getRawImage().getNumFrames()/2:0),
    					   thumb, false, stack, true,1);
    			if (arrImage != null) {
    				outmsg1="IMAGE;"+ image_info_string+";"+arrImage.length+"\n";
    				System.out.print(outmsg1);
    				data = outmsg1.getBytes(Charset.forName("UTF-8"));
    				out.write(data,0,data.length);
    				out.write(arrImage, 0, arrImage.length);
    				arrImage=null;
    			}
    }


				// Send the full image(s)



      BufferedImage bimage = disp;
      String framestring = "0;0";

       byte[] arrImage = null;
		// Type 5 with subtype 1 is handled as a frame stack, with frames read from
		// cdimage.getRawImage().
		if (ii.getImageType() == 5  &&
				    			 ii.getImageSubType() == 1) {
			// Frame stack: send the middle frame first
			RawImage rawImage = cdimage.getRawImage();
			int frames = rawImage.getNumFrames();
			arrImage=
					ImageTools.readAndScaleImage(null,  ci.getArrImage(),
							ci.getRawImage(),  frames/2, thumb,false,
							false, false,1);
			// Header fields are image ID, byte length, calibration scale as a float, slot index
			// and slot count. For 10 frames, the middle frame 5 goes out as slot 10/3/2 = 1 of
			// 10/3+1 = 4.
			if (arrImage != null) {
				outmsg1="FULLIMAGE;"+ ii.getImageID()+";"+
						arrImage.length+";"+ ((float) ci.getCalibScale())+";"+
						(frames/3/2)+";"+ (frames/3+1)+"\n";
				System.out.print(outmsg1);
		    	data = outmsg1.getBytes(Charset.forName("UTF-8"));
		    	out.write(data,0,data.length);
		    	out.write(arrImage, 0, arrImage.length);
		    	arrImage=null;
			}

			// Number of frames averaged depends on the calibration scale
    		double cs=ci.getCalibScale();
    		// Fewer frames are averaged at a coarser scale: cs <= 0.1 gives 5, cs > 0.4 gives 1,
    		// and anything between, such as 0.2, gives 3.
    		int aveframes=3;
			if (cs<=0.1)
				aveframes=5;
			if (cs>0.4)
				aveframes=1;
			int cbytes=0;
			System.out.println("Averaging frames:"+aveframes );
            // Every third frame from 1 is sent, stopping before the last. With 10 frames, i = 1, 4
            // and 7 go out as slots 0, 1 and 2.
            for (int i = 1;	i < frames-1;i+=3) {
              boolean gotfull = false;
              if (ci.getRawImage() != null) {
				arrImage = ImageTools.readAndScaleImage(null, null, rawImage, i, thumb,
				    	 false,false, false,aveframes);
				if (arrImage!=null) {
					outmsg1="FULLIMAGE;"+ ii.getImageID()+";"+
							arrImage.length+";"+
							((float) ci.getCalibScale())+";"+ i/3+";"+(frames/3+1)+"\n";
					System.out.print(outmsg1);
			    	data = outmsg1.getBytes(Charset.forName("UTF-8"));
			    	out.write(data,0,data.length);
					out.write(arrImage, 0, arrImage.length);
					cbytes+=arrImage.length;
					gotfull = true;
					arrImage=null;
				}
			  }
              // A frame that could not be encoded still gets a header with zero length and zero
              // scale, so each step of the loop produces one line. This header carries the raw i
              // and frames values rather than slot numbers.
              if (!gotfull) {
            	// Empty frame header
            	outmsg1="FULLIMAGE;"+ ii.getImageID()+";"+0+";"+0+
            			";"+ i+";"+frames+"\n";
    			System.out.print(outmsg1);
		    	data = outmsg1.getBytes(Charset.forName("UTF-8"));
		    	out.write(data,0,data.length);

              }
            }
           boolean gotfull=true;
           // Logs the raw size, the count of 16-bit samples times 2 bytes, against the total bytes
           // of the frames sent.
           System.out.println("Original raw data:"+rawImage.getData16()[0].length*
           		rawImage.getData16().length*2+":compressed to:"+cbytes);

        } else {

			// Type 8 sends the surface-scan bytes as they are and skips the display image.
			if (ii.getImageType() == 8) {
				arrImage = ci.getSurfaceScanImage();
				bimage = null;
			}
			if (bimage != null || arrImage != null) {
				double scale = 1d;
				if (bimage != null) {
					// Images are shrunk so the longer side fits 1960 pixels. For 3920×1000, sc1 =
					// 0.5 and sc2 = 1.96, so scale = 0.5 and the result is 1960×500.
					if (bimage.getWidth() > 1960 || bimage.getHeight() > 1960) {
						// shrink to at most 1960 pixels
						double sc1 = 1960.0 / (double) bimage.getWidth();
						double sc2 = 1960.0 / (double) bimage.getHeight();
						scale = sc1 < sc2 ? sc1 : sc2;
						int nw = (int) (((double) bimage.getWidth()) * scale);
						int nh = (int) (((double) bimage.getHeight()) * scale);
						BufferedImage simage = new BufferedImage(nw, nh,
						    bimage.getType());
						Graphics2D g2 = simage.createGraphics();
						g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						g2.drawImage(bimage, 0, 0, nw, nh, null);
						g2.dispose();
						bimage = simage;
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ImageIO.write(bimage, "png", bos);
					arrImage = bos.toByteArray();
					bos.close();
				}

				// The calibration scale is divided by the resize factor to match the smaller
				// image; a 0.5 resize doubles it. framestring "0;0" fills the slot fields for a
				// single image.
				outmsg1="FULLIMAGE;"+ ii.getImageID()+";"+
						arrImage.length+";"+
						((float)(cdimage.getCImage().getCalibScale()/scale))+";"+framestring+"\n";
				System.out.print(outmsg1);
		    	data = outmsg1.getBytes(Charset.forName("UTF-8"));
		    	out.write(data,0,data.length);
				out.write(arrImage, 0, arrImage.length);
				arrImage=null;
			} else {
				// With nothing to send, a zero-length header still announces the image ID.
				outmsg1="FULLIMAGE;"+ ii.getImageID()+";0;0;"+framestring+"\n";
				System.out.print(outmsg1);
		    	data = outmsg1.getBytes(Charset.forName("UTF-8"));
		    	out.write(data,0,data.length);
			}
        }
      }
   catch(Exception ex){
	   ex.printStackTrace(System.out);
       JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
                                  "Error Sending to iRomexis", JOptionPane.ERROR_MESSAGE);}
   finally{
	   // Errors while closing are ignored, and the dialog is disposed after both success and
	   // failure.
	   try{ if (s!=null) s.close(); }catch(Exception e){}
   }
	dispose();
}


	/**
	 * Update local setting.
	 */
	private void updateSetting(int key, LocalSetting newSetting) {
		try {
			DbTools.updateSetting(m_App.getBaseProxy(), m_App
					.getLocalSettings(), key, m_App.getClientWorkstation()
					.getDeviceID(), newSetting);
				
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		}
	}

}
