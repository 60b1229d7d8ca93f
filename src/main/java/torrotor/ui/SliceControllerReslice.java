/*
 * Builds panoramic curves from control points for a view perspective, first reversing the points
 * when they run against the direction that perspective expects. Each new curve is appended to the
 * inherited curve list and becomes current. Its sections are recalculated with the focus on the
 * middle one, and both change events are fired. Unless database use is ignored, the image
 * controller receives the list with the new curve selected. Changing the perspective rebuilds the
 * current curve from its middle control points.
 */
package torrotor.ui;

import java.awt.Point;
import java.util.LinkedList;

import javax.swing.JFrame;

import torrotor.event.SliceChangeEvent;
import torrotor.module.ImageController;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SliceControllerPan;

import ralradex.tools.RxTimeTools;

public class SliceControllerReslice extends SliceControllerPan {

   public static int AXIAL = 1;

   public static int SAGITTAL = 2;

   public static int CORONAL = 3;

   private int m_Perspective = AXIAL;

   public SliceControllerReslice(ImageController imageController, CubeOrientation orient,
            JFrame dialogOwner, boolean ignoreDB) {
      super(imageController, orient, dialogOwner, ignoreDB);
   }

   /**
    * With fewer than two points no curve is made, but the events still fire and sections are
    * recalculated on the existing current curve, which must then already be set.
    */
   public void createNewPanoramicCurve(LinkedList<Point> panCtrlPoints) {
      if (panCtrlPoints.size() > 1) {
         int last = panCtrlPoints.size() - 1;
         double firstX = panCtrlPoints.get(0).getX();
         double firstY = panCtrlPoints.get(0).getY();
         double lastX = panCtrlPoints.get(last).getX();
         double lastY = panCtrlPoints.get(last).getY();
         double diffX = Math.abs(lastX - firstX);
         double diffY = Math.abs(lastY - firstY);

         // reverse the control points so the curve runs in the expected direction for the perspective
         if (m_Perspective == SliceControllerReslice.AXIAL || m_Perspective == SliceControllerReslice.SAGITTAL) {
            // Reverses when the dominant axis runs backwards, and equal X and Y spans never
            // reverse; e.g. (10,0) to (0,3) has diffX 10 > diffY 3 and firstX > lastX, so it is
            // reversed.
            if ((firstX > lastX && diffX > diffY) || (firstY < lastY && diffX < diffY)) {
               // Copying to an array first keeps each point readable after the list slots start
               // being overwritten.
               Object[] ctrlArray = panCtrlPoints.toArray();
               for (int i = 0; i < ctrlArray.length; i++) {
                  panCtrlPoints.set(i, (Point) ctrlArray[last - i]);
               }
            }
         } else if (m_Perspective == SliceControllerReslice.CORONAL) {
            // Coronal differs only in the vertical case, reversing when the first Y exceeds the
            // last Y.
            if ((firstX > lastX && diffX > diffY) || (firstY > lastY && diffX < diffY)) {
               Object[] ctrlArray = panCtrlPoints.toArray();
               for (int i = 0; i < ctrlArray.length; i++) {
                  panCtrlPoints.set(i, (Point) ctrlArray[last - i]);
               }
            }
         }

         String dateTime = RxTimeTools.getTimeStamp();
         PanoramicCurve curve = new PanoramicCurve(dateTime, false, m_PixelSize);
         curve.setThickness(m_DefaultPanThickness);
         curve.createPanoramicCurve(panCtrlPoints);
         m_PanoramicCurves.addLast(curve);
         m_CurrentPanoramicCurve = curve;
      }
      fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE, false);

      m_Sections = calculateSections(m_DefaultSecDistance, m_DefaultSecWidth);
      m_CurrentPanoramicCurve.setSectionParameters(m_DefaultSecDistance, m_DefaultSecWidth);
      // Focus goes to the middle section, e.g. 7 / 2 = 3.
      m_CurrentSection = m_Sections.size() / 2;
      fireSliceChangeEvent(SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE, false);

      if (!m_IgnoreDB) {
         m_ImageController.setPanoramicCurves(m_PanoramicCurves);

         m_ImageController.setCurrentPanoramic(m_PanoramicCurves.size() - 1);
      }
   }

   public void setPerspective(int perspective) {
      // Each actual change appends another curve built from the current curve's middle points, so
      // the direction check runs again for the new perspective.
      if (perspective != m_Perspective) {
         m_Perspective = perspective;

         LinkedList<Point> panCtrlPoints = m_CurrentPanoramicCurve.getMiddleCtrlPoints();
         createNewPanoramicCurve(panCtrlPoints);
      }
   }
}
