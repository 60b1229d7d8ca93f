/*
 * Shows a remote desktop from an RFB session in a Swing panel and forwards mouse presses and
 * releases to the server. The constructor asks the server for 32-bit true-colour pixels and sets
 * up an offscreen image. processNormalProtocol then loops for as long as the session is connected.
 * It requests updates, draws raw-encoded rectangles into that image and repaints the panel. When a
 * read times out, it dims the image once to show that no updates are arriving.
 */
package beltalio.controlpanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class VncCanvas extends JPanel 
{
	
	private static final Logger logger = Logger.getLogger(VncCanvas.class);
	VncClient v;
    RfbSession rfb;
    Graphics sg;
    /**
     * Offscreen copy of the remote framebuffer; sg draws into it and paintComponent copies it to
     * the screen.
     */
    BufferedImage mImage;
    RescaleOp m_rescaleOp;
    
    
    
    /**
     * Expects client.rfb to be connected with its framebuffer size already known. The requested
     * format uses 32 bits per pixel, 255 as each channel maximum, and shifts 16, 8, 0, so one int
     * per pixel holds red, green and blue the way Color expects.
     */
    VncCanvas (VncClient client) throws IOException 
    {
        v = client;
        rfb = v.rfb;
        setSize (rfb.framebufferWidth, rfb.framebufferHeight);
        rfb.writeSetPixelFormat (32, 24, true, true, 255, 255, 255, 16, 8, 0);
        
        mImage = new BufferedImage(rfb.framebufferWidth, rfb.framebufferHeight, BufferedImage.TYPE_3BYTE_BGR);
        sg = mImage.getGraphics();
        
        // darkens the image when no update arrives
        m_rescaleOp = new RescaleOp(0.5f, 15.0f, null);
        // Any IOException while sending a pointer event is dropped, so the click is lost without
        // notice.
        addMouseListener(new MouseAdapter () 
        {
            public void mousePressed (MouseEvent evt) 
            {
                try 
                {
                    rfb.writePointerEvent (evt);
                } 
                catch (IOException e) 
                {
                }
            }
            public void mouseReleased (MouseEvent evt) 
            {
                try 
                {
                    rfb.writePointerEvent (evt);
                } 
                catch (IOException e) 
                {
                }
            }
        });
    }
    
    
    
    
    public void paintComponent (Graphics g) 
    {
    	super.paintComponent (g);
        g.drawImage (mImage, 0, 0, null);
    }


    
    public Dimension preferredSize()
    {
    	return new Dimension(rfb.framebufferWidth, rfb.framebufferHeight);
    }

	
    public Dimension minimumSize()
    {
    	return new Dimension(rfb.framebufferWidth, rfb.framebufferHeight);
    }

	
	
	
  
    /**
     * Runs until the session disconnects, and ends early with an IOException on any message other
     * than a raw framebuffer update. The dimming branch only runs if reads on the stream have a
     * timeout that raises SocketTimeoutException.
     */
    public void processNormalProtocol () throws IOException, InterruptedException 
    {
       	boolean oneTimeFilter = true;
       	// Set when an update arrives after the image was dimmed: the next request then asks for
       	// the whole frame, so regions that did not change are redrawn undimmed as well.
       	boolean fullUpdate = false;

        while (rfb.isConnected()) 
        {
            try
            {
            	if(isShowing())
            	{
            		Thread.sleep(100);
            		// Incremental request: only regions that changed since the last update are
            		// sent, except for the one full request after a dimmed image got an update.
            		// The pause caps requests at about ten per second.
            		rfb.writeFramebufferUpdateRequest (0, 0, rfb.framebufferWidth, rfb.framebufferHeight, !fullUpdate);
            		fullUpdate = false;
            	}

            	int msgType = rfb.readServerMessageType();
            	logger.trace(" processNormalProtocol : message received  : " + msgType );
            	switch (msgType) 
            	{
            		case 0: // FramebufferUpdate
            			rfb.readFramebufferUpdate();
            			for (int i = 0; i < rfb.updateNRects; i++)
            			{
            				rfb.readFramebufferUpdateRectHdr();
            				switch (rfb.updateRectEncoding) 
            				{
            					case 0: // raw encoding
            						drawRawRect (rfb.updateRectX, rfb.updateRectY, rfb.updateRectW, rfb.updateRectH);
            						break;

            					default:
            						throw new IOException("Unknown RFB rectangle encoding " + rfb.updateRectEncoding);
            				}
            			}
            			// Example: timeout (image dimmed, oneTimeFilter false), then an update
            			// arrives, so fullUpdate becomes true and the next request asks for the
            			// full frame; oneTimeFilter is reset so a later silence can dim again.
            			fullUpdate = !oneTimeFilter;
            			oneTimeFilter=true;
            			break;

            		case 1: // SetColourMapEntries
            			throw new IOException("Can't handle SetColourMapEntries message");

            		case 2: // Bell
            			throw new IOException("Can't handle Bell message");

            		case 3: // ServerCutText
            			throw new IOException("Can't handle ServerCutText message");

            		default:
            			throw new IOException("Unknown RFB message type " + msgType);
            	}
            }
            catch(SocketTimeoutException sto)
            {
            	logger.debug(" processNormalProtocol : sockettimeout : none message received :");

            	// The guard keeps repeated timeouts from darkening the image further. Each channel
            	// becomes c*0.5+15, so 200 turns into 115 and 0 turns into 15.
            	if (oneTimeFilter)
            	{
            		m_rescaleOp.filter( mImage, mImage );
            		oneTimeFilter = false;
            	}
            }
        }
    }

    
    
    
    
    /**
     * Reads w*h ints row by row. The reads happen even when nothing is drawn, so the stream stays
     * aligned with the next rectangle header.
     */
    void drawRawRect (int x, int y, int w, int h) throws IOException
    {
        for (int j = y; j < y + h; j++ )
        {
            for (int k = x; k < x + w; k++ )
            {
            	int pixel;
            	pixel = rfb.is.readInt();
            	// the alpha part of the pixel is ignored
            	Color c = new Color (pixel, false);
            	if(sg!=null && isShowing()) 
            	{
            		sg.setColor (c);
            		sg.fillRect (k, j, 1, 1);               
            	}
            }
        }
        // Schedules a repaint so the rectangle drawn offscreen appears on screen.
        repaint();
    }
    
    
    
    
}
