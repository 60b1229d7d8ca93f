/*
 * Segments the voxel cube's intensities into three classes and then lets the user tone down the
 * two lower classes through a strength dialog, writing every result into the cube's own data
 * arrays. segmentThread builds a 4096-bin histogram, copies the volume into a flat buffer and runs
 * a k-means loop on each 48-voxel-wide block. It stamps class markers into the cube and keeps a
 * byte class buffer in m_ClassBuf. calcSegResult then opens StrengthDialog: its previews rewrite
 * only thin slabs around the displayed slices, and its OK runs calcSeg over the whole volume.
 * calcSeg maps each voxel through getSegVal, which reads the class averages held in the classaves
 * field; a later call reuses the stored class buffer and goes straight to the dialog.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.renderer.RayTracingPanel;

public class FilterVolume
{

	/**
	 * Class labels from the first completed classification, one byte per voxel at x + y*xs +
	 * z*xys; while null, segmentThread classifies, and once set it skips straight to the dialog.
	 */
	private byte[] m_ClassBuf = null;
	  private final int classes = 3;
	  /**
	   * Intensity average per class, filled by segmentThread and read by getSegVal; the values
	   * persist between calls, so a repeat run reuses the averages left by the last k-means block.
	   */
	  private int classaves[] = new int[classes];
	  /**
	   * Half-thickness of each preview slab: a slab spans slice-3 to slice+2, six voxels.
	   */
	  private static final int previewsize = 3;
	  /**
	   * Cube data the dialog works on; set at the start of calcSegResult so the dialog's callbacks
	   * can reach it, and cleared once setVisible returns.
	   */
	  private short rdata[][];
	  
	   private VoxelCube m_VoxelCube;
	  private Frame m_Frame;
	private VoxelCubeUI m_UI;
	 public FilterVolume(VoxelCubeUI ui, VoxelCube voxelCube, Frame frame)
	 {
		 m_VoxelCube = voxelCube;
		    m_Frame = frame;
		    m_UI= ui;
	 }
	 /**
	  * Selection 4 gets the suppression rules in getSegVal and the disconnected-voxel option; any
	  * other value gets the blend-to-average rules. A cancel on the progress monitor returns
	  * without storing a class buffer.
	  */
	 public void segmentThread(int selection)
	  {
		    int xs, ys, zs, xys;
		    xs = m_VoxelCube.getSizeX();
		    ys = m_VoxelCube.getSizeY();
		    zs = m_VoxelCube.getSizeZ();
		    // Voxel (x, y, z) lives at data[z][x + y*xs] in the cube and at x + y*xs + z*xys in
		    // the flat buffers below.
		    xys = xs * ys;
		    short[][] data = m_VoxelCube.getData();
		    
		    int min = -1;
		    int max = -1;
		    int pmin = -1;
		    int pmax = -1;
		    int ppmin = -1;
		    int ppmax = -1;
		    int x, y, z;
		    double c;
		    // c is the interior voxel count, e.g. 512 for a 10×10×10 cube, while the histogram
		    // below counts all 1000 voxels, so pcnt reaches about 1.95 at the last bin in that
		    // case.
		    c = (xs - 2) * (ys - 2) * (zs - 2);
		    double pcnt = 0;
		    double lowpcnt = 0.01;
		    double highpcnt = 0.99;
		    double llowpcnt = 0.001;
		    double hhighpcnt = 0.999;
		    short[] tempbuf;
		    byte[] tempbuf2;
		    int[] classdists = new int[classes];
		    int[] classneighbs = new int[classes];
		    long[] classcnts = new long[classes];
		    long[] newclassaves = new long [classes];
		    // classification already done earlier: only show the strength dialog again
		    if (m_ClassBuf != null)
		    {
		      // The fresh all-zero short array serves as segbuf, which calcSeg only fills when the
		      // drop option is used; classaves still hold the values left by the previous run.
		      calcSegResult(selection, classaves, zs, ys, xs, xys, data, new short[xs * ys * zs], m_ClassBuf);
		      return;
		    }
		    // Cancel is polled between stages and after every k-means pass; it simply returns, and
		    // blocks already finished keep the markers they wrote into the cube.
		    ProgressMonitor pm = new ProgressMonitor(m_UI, "Filtering Volume", "Note", 0, 100);
		    pm.setMillisToDecideToPopup(0);
		    pm.setMillisToPopup(0);
		    pm.setProgress(1);

		    System.out.println("VoxelCubeUI:onSegment:creating ave copy");
		    tempbuf = new short[xs * ys * zs];
		    tempbuf2 = new byte[xs * ys * zs];
		    byte[] classbuf = new byte[xs * ys * zs];
		    
		    
		    
		    System.out.println("VoxelCubeUI:onSegment:calc histo");
		    // One bin per 12-bit value; anything above 4095 is counted in the top bin so the index
		    // stays in range.
		    int[] histo = new int[4096];
		    int yxs, oldv;
		    int v = 0;
		    {
		      for (z = zs; --z >= 0; )
		      {
		        for (y = ys; --y >= 0; )
		        {
		          yxs = y * xs;
		          for (x = xs; --x >= 0; )
		          {
		            v = data[z][x + yxs];
		            if (v > 4095)
		            {
		              v = 4095;
		            }
		            histo[v] += 1;
		          }
		        }
		      }
		      if (pm.isCanceled())
		      {
		        return;
		      }
		      pm.setProgress(5);
		      // find raw and percentile limits of the histogram
		      for (x = 0; x < 4096; x++)
		      {
		        if (histo[x] > 0 && min < 0)
		        {
		          min = x;
		        }
		        if (histo[x] > 0)
		        {
		          max = x;
		        }
		        // pmin and ppmin become the first bins where the running fraction exceeds 1% and
		        // 0.1%, pmax and ppmax the first where it reaches 99% and 99.9%; each stays -1 if
		        // its level is never reached.
		        pcnt += (double) histo[x] / c;
		        if (pcnt > lowpcnt && pmin < 0)
		        {
		          pmin = x;
		        }
		        if (pcnt >= highpcnt && pmax < 0)
		        {
		          pmax = x;
		        }
		        if (pcnt > llowpcnt && ppmin < 0)
		        {
		          ppmin = x;
		        }
		        if (pcnt >= hhighpcnt && ppmax < 0)
		        {
		          ppmax = x;
		        }
		      }
		    }
		    System.out.println("VoxelCubeUI:onSegment:rawmin:" + min + ":ppmin:" + ppmin + ":pmin:" + pmin + ":rawmax:" + max + ":ppmax:" + ppmax + ":pmax:" + pmax);
		    
		    int[] lookup = new int[4096];
		    int l;
		    // p stretches the 99% level to full scale; e.g. pmax = 2047 gives p ≈ 2.0005, so bin
		    // 1000 maps to 2000 and anything past 2047 clamps to 4095.
		    double p = (double) 4095 / pmax;
		    for (x = 0; x < 4096; x++)
		    {
		      l = (int) (x * p);
		      if (l > 4095)
		      {
		        l = 4095;
		      }
		      lookup[x] = l;

		    }

		    {
		      int ym1zm1, ystzm1, yp1zm1, ym1zst, ystzst, yp1zst, ym1zp1, ystzp1, yp1zp1, xm1, xp1;
		      // Copies the interior voxels of the cube into tempbuf unchanged; tempbuf's border
		      // voxels stay 0.
		      for (z = 1; z < zs - 1; z++)
		      {
		        for (y = 1; y < ys - 1; y++)
		        {
		          ym1zm1 = (y - 1) * xs;
		          ystzm1 = (y) * xs;
		          yp1zm1 = (y + 1) * xs;
		          ym1zst = (y - 1) * xs;
		          ystzst = (y) * xs;
		          yp1zst = (y + 1) * xs;
		          ym1zp1 = (y - 1) * xs;
		          ystzp1 = (y) * xs;
		          yp1zp1 = (y + 1) * xs;
		          for (x = 1; x < xs - 1; x++)
		          {
		            xm1 = x - 1;
		            xp1 = x + 1;
		            v = (int) (data[+z][+x + ystzst]);
		            tempbuf[x + ystzst + z * xys] = (short) v;
		          }

		        }
		      }
		    }

		    System.out.println("VoxelCubeUI:onSegment:ave blur done");

		    if (pm.isCanceled())
		    {
		      return;
		    }
		    pm.setProgress(10);
		    // Starting averages: class 0 sits 30/p above ppmin and class 1 a further (pmax -
		    // pmin)/2 up, both scaled by p, and class 2 just under pmax. With ppmin 100, pmin 200
		    // and pmax 2047 this gives 228, 2074 and 4092.
		    int step = (pmax - pmin) / 2;
		    int iniave = ppmin + (int) (30 / p);
		    for (int i = 0; i < classes; i++)
		    {
		      l = (int) (iniave * p);
		      classaves[i] = l;
		      iniave += step;
		    }

		    classaves[2] = (int) ((pmax - 1) * p);
		    int[] classavesold = new int[classaves.length];
		    for (int i = 0; i < classaves.length; i++)
		    {
		      classavesold[i] = classaves[i];
		    }
		    boolean ave = true;
		    int changes = 0;
		    int iters = 0;
		    int xmax;
		    int ymax;
		    int z1, zmax;
		    int zoff;
		    int yoff;
		    int xoff;
		    // A block starts at offset 2 and every 50 voxels, but covers only 48 per axis and
		    // starts only when offset + 50 < size - 1; e.g. zs = 120 gives blocks over z 2–49 and
		    // 52–99, and any dimension of 53 or less gives no block at all.
		    int cubesize = 50;
		    
		    // k-means classification into three classes, done block by block
		    for (zoff = 2; zoff + cubesize < zs - 1; zoff += cubesize)
		    {
		      zmax = zoff + cubesize - 2;
		      for (yoff = 2; yoff + cubesize < ys - 1; yoff += cubesize)
		      {
		        ymax = yoff + cubesize - 2;
		        for (xoff = 2; xoff + cubesize < xs - 1; xoff += cubesize)
		        {
		          xmax = xoff + cubesize - 2;
		          changes = 0;
		          iters = 0;
		          // Every block restarts from 500, 900 and 1100, so the percentile-based values
		          // above only reach calcSegResult when no block runs; after the loops classaves
		          // holds the last block's result.
		          classaves[0] = 500;
		          classaves[1] = 900;
		          classaves[2] = 1100;

		          // Declared outside the do-while, so it accumulates over passes; it is still 0
		          // after a pass only when the block has no nonzero voxel, which ends the block at
		          // once.
		          int nonzeros = 0;
		          do
		          {
		            System.out.print("VoxelCubeUI:onSegment:changes:" + changes + ":classaves:");
		            for (int i = 0; i < classes; i++)
		            {
		              System.out.print(classaves[i] + ":");
		              newclassaves[i] = 0;
		              classcnts[i] = 0;
		            }
		            System.out.println(".");
		            changes = 0;
		            int val, class0ave, class1ave, class2ave, oldclass, classguess, minclass = 0;
		            class0ave = classaves[0];
		            class1ave = classaves[1];
		            class2ave = classaves[2];

		            {
		              int class0dist, class1dist, class2dist;
		              double probclass0, probclass1, probclass2;
		              for (z1 = zoff; z1 < zmax; z1++)
		              {
		                int ztxys = z1 * xys;
		                int zm1txys = ztxys - xys;
		                int zp1txys = ztxys + xys;
		                for (y = yoff; y < ymax; y++)
		                {
		                  int ystzst = y * xs + ztxys;
		                  for (int x1 = xoff; x1 < xmax; x1++)
		                  {
		                    val = tempbuf[x1 + ystzst];
		                    // Zero voxels are forced to class 0 and left out of the counts and the
		                    // new averages.
		                    if (val == 0)
		                    {
		                      classbuf[x1 + ystzst] = 0;
		                    }
		                    else
		                    {
		                      nonzeros++;
		                      oldclass = classbuf[x1 + ystzst];
		                      class0dist = class0ave - val;
		                      class1dist = class1ave - val;
		                      class2dist = class2ave - val;
		                      if (class0dist < 0)
		                      {
		                        class0dist = -class0dist;
		                      }
		                      if (class1dist < 0)
		                      {
		                        class1dist = -class1dist;
		                      }
		                      if (class2dist < 0)
		                      {
		                        class2dist = -class2dist;
		                      }
		                      // Stays 0 when the two best scores tie, since every test below is
		                      // strict; e.g. val 1000 with averages 900 and 1100 scores classes 1
		                      // and 2 equally and lands in class 0.
		                      classguess = 0;
		                      // after many iterations, count opposite neighbour pairs sharing each class
		                      if (iters > 100)
		                      {
		                        // Checks nine opposite pairs through the voxel (along x, y and z,
		                        // and the two diagonals in each of the xy, yz and xz planes);
		                        // classbuf is updated in place, so some pairs may already carry
		                        // labels from this pass.
		                        for (int i = 0; i < classes; i++)
		                        {
		                          classneighbs[i] = 0;
		                          if (classbuf[x1 + 1 + ystzst] == i && classbuf[x1 - 1 + ystzst] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                          if (classbuf[x1 + 1 + (y + 1) * xs + ztxys] == i && classbuf[x1 - 1 + (y - 1) * xs + ztxys] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                          if (classbuf[x1 - 1 + (y + 1) * xs + ztxys] == i && classbuf[x1 + 1 + (y - 1) * xs + ztxys] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                          if (classbuf[x1 + (y + 1) * xs + ztxys] == i && classbuf[x1 + (y - 1) * xs + ztxys] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                          if (classbuf[x1 + (y + 1) * xs + zp1txys] == i && classbuf[x1 + (y - 1) * xs + zm1txys] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                          if (classbuf[x1 + (y - 1) * xs + zp1txys] == i && classbuf[x1 + (y + 1) * xs + zm1txys] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                          if (classbuf[x1 + y * xs + zm1txys] == i && classbuf[x1 + y * xs + zp1txys] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                          if (classbuf[x1 + 1 + y * xs + zp1txys] == i && classbuf[x1 - 1 + y * xs + zm1txys] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                          if (classbuf[x1 - 1 + y * xs + zp1txys] == i && classbuf[x1 + 1 + y * xs + zm1txys] == i)
		                          {
		                            classneighbs[i]++;
		                          }
		                        }

		                      }
		                      // Each score is 100 minus the distance as a percentage of 4095; e.g.
		                      // val 950 against averages 500, 900 and 1100 scores about 89.0, 98.8
		                      // and 96.3, so class 1 wins.
		                      probclass0 = 100 - ((double) class0dist * 100) / (double) 4095;
		                      probclass1 = 100 - ((double) class1dist * 100) / (double) 4095;
		                      probclass2 = 100 - ((double) class2dist * 100) / (double) 4095;
		                      if (iters > 100)
		                      {
		                        // Each matching pair adds 9 points, up to 81; in the example,
		                        // three class-2 pairs and no class-1 pairs lift class 2 to about
		                        // 123.3, which beats class 1.
		                        probclass0 += classneighbs[0] * 9;
		                        probclass1 += classneighbs[1] * 9;
		                        probclass2 += classneighbs[2] * 9;
		                      }
		                      if (probclass0 > probclass1 && probclass0 > probclass2)
		                      {
		                        classguess = 0;
		                      }
		                      if (probclass1 > probclass0 && probclass1 > probclass2)
		                      {
		                        classguess = 1;
		                      }
		                      if (probclass2 > probclass0 && probclass2 > probclass1)
		                      {
		                        classguess = 2;
		                      }
		                      // Counts and sums use the guess whether or not it changed, so the
		                      // next averages cover every nonzero voxel of the block.
		                      classcnts[classguess]++;
		                      newclassaves[classguess] += val;
		                      if (oldclass != classguess)
		                      {
		                        changes++;
		                        classbuf[x1 + ystzst] = (byte) classguess;
		                      }
		                    }
		                  }
		                }

		              }
		            }
		            // A class with no members this pass keeps its previous average instead of
		            // dividing by zero.
		            for (int i = 0; i < classes; i++)
		            {
		              if (classcnts[i] > 0)
		              {
		                classaves[i] = (int) (newclassaves[i] / classcnts[i]);
		              }
		            }

		            iters++;
		            if (nonzeros == 0)
		            {
		              break;
		            }
		            if (pm.isCanceled())
		            {
		              return;
		            }

		          }
		          while (changes > 50 && (iters < 5 || (changes > 5000 && iters < 200)));
		          pm.setNote("ZOFF:" + zoff + "/" + zs);

		          int ystzst, yst;
		          // Stamps the block's labels into the cube itself: 2000 for class 2, 1000 for
		          // class 1 and 1 for class 0, replacing those voxels' original intensities.
		          for (z1 = zoff; z1 < zmax; z1++)
		          {
		            for (y = yoff; y < ymax; y++)
		            {
		              ystzst = y * xs + z1 * xys;
		              yst = y * xs;
		              for (x = xoff; x < xmax; x++)
		              {
		                int val = classbuf[x + ystzst];
		                if (val == 2)
		                {
		                  data[z1][x + yst] = 2000;
		                }
		                if (val == 1)
		                {
		                  data[z1][x + yst] = 1000;
		                }
		                if (val == 0)
		                {
		                  data[z1][x + yst] = 1;
		                }
		              }
		            }
		          }

		          System.out.println("k-means Done.");
		        }
		      }
		    }
		    // The stored buffer is the same array that is overwritten just below. Later calls
		    // therefore see the 0/2 form.
		    m_ClassBuf = classbuf;
		    pm.setProgress(100);
		    int bet2, bet;
		    bet = (classaves[1] - classaves[0]) / 2;
		    bet2 = classaves[0] + bet;
		    int ystzst, yst;
		    // Converts the class buffer to binary: 2 where the cube holds the class 2 marker, and
		    // 0 everywhere else.
		    for (z1 = 0; z1 < zs; z1++)
		    {
		      for (y = 0; y < ys; y++)
		      {
		        yst = y * xs;
		        ystzst = y * xs + z1 * xys;
		        for (x = 0; x < xs; x++)
		        {
		          // Voxels outside every block keep their original values, so any of them that
		          // equal 2000 also become class 2 here.
		          oldv = data[z1][x + yst];
		          if (oldv == 2000)
		          {
		            classbuf[x + ystzst] = 2;
		          }
		          else
		          {
		            classbuf[x + ystzst] = 0;
		          }
		        }
		      }
		    }

		    // tempbuf, still holding the copied intensities, becomes segbuf; calcSeg overwrites
		    // its interior only when the drop option is on.
		    calcSegResult(selection, classaves, zs, ys, xs, xys, data, tempbuf, classbuf);
		    // Runs only after sd.setVisible has returned inside calcSegResult; the panel reference
		    // may be null.
		    RayTracingPanel rayTracingPanel = m_UI.m_Img3DModule.getRayTracingPanel();
		    if (rayTracingPanel != null) rayTracingPanel.m_ThresholdMarked = false;
		    m_UI.getController().resetData();
		    tempbuf = null;
		  }

	 /**
	  * Every preview and the OK step write into the cube through rdata; Cancel restores the saved
	  * slabs.
	  */
	 private void calcSegResult(int selection, int[] classaves, int zs, int ys,
				int xs, int xys, short[][] data, short[] segbuf, byte[] classbuf)
	  {
		    // Must be set before the dialog is built, since its constructor copies slabs out of
		    // rdata.
		    this.rdata=data;
		    
		    class StrengthDialog extends RxDialog {

		      short[] zslice;
		      short[] yslice;
		      short[] xslice;
		      /**
		       * Slider value from 1 to 20; getSegVal returns voxels unchanged at 1, and with
		       * selection 4 zeroes classes 0 and 1 at 20.
		       */
		      int strength = 10;
		      int zsl;
		      int ysl;
		      int xsl;
		      
		      JLabel slabel;

		      /**
		       * Only the checkbox can set this to true, and it exists for selection 4 alone.
		       */
		      boolean dodrop = false;
		      public StrengthDialog(Frame frame) {
		        super(frame, "Set Strength", true, true);
		        if (selection == 4){
		          final JCheckBox box = new JCheckBox("Remove Disconnected Voxels");
		          box.addActionListener(new ActionListener(){
		            public void actionPerformed(ActionEvent e)
		            {
		              dodrop = box.isSelected();
		              preview();
		            }
		          });
		          add(box);
		        }
		      
		        // Horizontal slider (orientation 0) from 1 to 20 starting at 10; each move updates
		        // the label and re-runs the preview.
		        final JSlider strengthSlider = new JSlider(0, 1, 20, strength);
		        strengthSlider.setAlignmentX(0f);
		        strengthSlider.setAlignmentY(0f);
		        strengthSlider.addChangeListener(new ChangeListener() {

		          public void stateChanged(final ChangeEvent e) {
		            strength = strengthSlider.getValue();
		            slabel.setText(""+strength);
		            preview();
		          }

		        });
		        add(strengthSlider);
		        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		        panel.add(new JLabel("Off"));
		        panel.add(Box.createHorizontalGlue());
		        slabel = new JLabel(""+strength);
		        panel.add(slabel);
		        panel.add(Box.createHorizontalGlue());
		        panel.add(new JLabel("Full"));
		        add(panel);
		        addOkCancelPanel();
		        pack();
		        // keep copies of the preview slabs around the current slices so they can be restored
		        zslice = new short[ys * xs * (previewsize * 2)];
		        yslice = new short[zs * xs * (previewsize * 2)];
		        xslice = new short[ys * zs * (previewsize * 2)];
		        m_UI.getOrientation().resetView();
		        xsl = m_UI.getSlice(CubeOrientation.DIR_X);
		        ysl = m_UI.getSlice(CubeOrientation.DIR_Y);
		        zsl = m_UI.getSlice(CubeOrientation.DIR_Z);
		        // Slices are clamped to [3, size - 3] so each slab from slice-3 to slice+2 stays
		        // inside the volume; e.g. slice 99 with xs = 100 becomes 97, covering x 94 to 99.
		        if (xsl < previewsize) {
		          xsl = previewsize;
		        }
		        if (xsl > xs - previewsize) {
		          xsl = xs - previewsize;
		        }
		        if (ysl < previewsize) {
		          ysl = previewsize;
		        }
		        if (ysl > ys - previewsize) {
		          ysl = ys - previewsize;
		        }
		        if (zsl < previewsize) {
		          zsl = previewsize;
		        }
		        if (zsl > zs - previewsize) {
		          zsl = zs - previewsize;
		        }
		        int pos = 0;
		        // Each slab is copied in z, y, x order with one running pos, and revert must walk
		        // the same order to put every value back where it came from.
		        for (int z = 0; z < zs; z++) {
		          for (int y = 0; y < ys; y++) {
		            for (int x = -previewsize; x < previewsize; x++) {
		              xslice[pos++] = rdata[z][xsl + x + y * xs];
		            }
		          }
		        }
		        pos = 0;
		        for (int z = 0; z < zs; z++) {
		          for (int y = -previewsize; y < previewsize; y++) {
		            for (int x = 0; x < xs; x++) {
		              yslice[pos++] = rdata[z][x + (ysl + y) * xs];
		            }
		          }
		        }
		        pos = 0;
		        for (int z = -previewsize; z < previewsize; z++) {
		          for (int y = 0; y < ys; y++) {
		            for (int x = 0; x < xs; x++) {
		              zslice[pos++] = rdata[zsl + z][x + (y) * xs];
		            }
		          }
		        }
		        System.out.println("xsl:" + xsl + ":ysl:" + ysl + ":zsl:" + zsl);
		        // The first preview, at the starting strength of 10, is applied inside the
		        // constructor, before the dialog is shown.
		        preview();
		      }

		      @Override
		      public void onOK() {
		        calc();
		        setVisible(false);
		      }

		      @Override
		      public void onCancel() {
		        // Previews only changed the six-voxel slabs, so restoring them returns the cube to
		        // its state when the dialog opened.
		        revert();
		        setVisible(false);
		      }

		      @Override
		      protected int getHelpCode() {
		        return 0;
		      }

		      private void revert() {
		        int pos;
		        pos = 0;
		        for (int z = 0; z < zs; z++) {
		          for (int y = 0; y < ys; y++) {
		            for (int x = -previewsize; x < previewsize; x++) {
		              rdata[z][xsl + x + y * xs] = xslice[pos++];
		            }
		          }
		        }
		        pos = 0;
		        for (int z = 0; z < zs; z++) {
		          for (int y = -previewsize; y < previewsize; y++) {
		            for (int x = 0; x < xs; x++) {
		              rdata[z][x + (ysl + y) * xs] = yslice[pos++];
		            }
		          }
		        }
		        pos = 0;
		        for (int z = -previewsize; z < previewsize; z++) {
		          for (int y = 0; y < ys; y++) {
		            for (int x = 0; x < xs; x++) {
		              rdata[zsl + z][x + (y) * xs] = zslice[pos++];
		            }
		          }
		        }
		      }

		      private void preview() {
		        System.out.println("preview");
		        // Restoring the slabs first makes each preview start from the unmodified values,
		        // so repeated slider moves don't compound.
		        revert();
		        calcSeg(selection, classaves, zs, ys, xs, xys, rdata, segbuf, classbuf, xsl, ysl, zsl, strength, dodrop);
		      }

		      private void calc() {
		        System.out.println("calc");
		        revert();
		        // Reverting first keeps the preview from being applied on top of itself; slice
		        // arguments of -1 select the whole-volume path in calcSeg.
		        calcSeg(selection, classaves, zs, ys, xs, xys, rdata, segbuf, classbuf, -1, -1, -1, strength, dodrop);
		      }
		    }
		    ;
		    StrengthDialog sd = new StrengthDialog(m_Frame);
		    sd.setVisible(true);
		    rdata = null;
		  }
	 /**
	  * With xsl >= 0 only the three preview slabs are rewritten; with -1 the whole volume is
	  * processed and its outer faces are zeroed.
	  */
	 private void calcSeg(int selection, int[] classaves, int zs, int ys,
				int xs, int xys, short[][] rdata, short[] segbuf, byte[] classbuf,
				int xsl, int ysl, int zsl, int strength, boolean dodrop)
	  {

	    System.out.println("calcSeg:xsl:" + xsl + ":ysl:" + ysl + ":zsl:" + zsl);
	    int dist;

	    // Half the gap between the class 1 and class 2 averages, e.g. (1100 - 900) / 2 = 100;
	    // getSegVal divides by it for voxels above the class 1 average.
	    dist = (classaves[2] - classaves[1]) / 2;

	    {
	      // preview: only process the slabs around the current slices
	      if (xsl >= 0) {
	        for (int z = 0; z < zs; z++) {
	          // The x slab skips rows lying in the displayed z and y planes; the y slab below
	          // skips the z and x planes, and the z slab the y and x planes.
	          if (z != zsl) {
	            for (int y = 0; y < ys; y++) {
	              if (y != ysl) {
	                int yoffset = y * xs;
	                for (int x = -previewsize; x < previewsize; x++) {
	                  int offset = xsl + x + yoffset;
	                  rdata[z][offset] = getSegVal(selection,classbuf[offset + z * xys], rdata[z][offset], dist, strength);
	                  // Preview drop test: counts class-2 labels among ten neighbours (left,
	                  // right, the three voxels in each adjacent row, and the voxels directly
	                  // before and after in z) and zeroes the voxel at once when there are none.
	                  if (selection == 4 && dodrop && z > 0 && z < zs - 1 && y > 0 && y < ys - 1) {
	                    int nn = 0;
	                    if (classbuf[offset - 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs - 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs + 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs - 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs + 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xys + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xys + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (nn == 0) {
	                      rdata[z][offset] = 0;
	                    }
	                  }
	                }
	              }
	            }
	          }
	        }
	        for (int z = 0; z < zs; z++) {
	          if (z != zsl) {
	            for (int y = -previewsize; y < previewsize; y++) {
	              int yoffset = (ysl + y) * xs;
	              for (int x = 0; x < xs; x++) {
	                if (x != xsl) {
	                  int offset = x + yoffset;
	                  rdata[z][offset] = getSegVal(selection,classbuf[offset + z * xys], rdata[z][offset], dist, strength);
	                  if (selection == 4 && dodrop && z > 0 && z < zs - 1 && x > 0 && x < xs - 1) {
	                    int nn = 0;
	                    if (classbuf[offset - 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs - 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs + 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs - 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs + 1 + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xys + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xys + z * xys] == 2) {
	                      nn++;
	                    }
	                    if (nn == 0) {
	                      rdata[z][offset] = 0;
	                    }
	                  }
	                }
	              }
	            }
	          }
	        }
	        for (int z = -previewsize; z < previewsize; z++) {
	          for (int y = 0; y < ys; y++) {
	            if (y != ysl) {
	              int yoffset = y * xs;
	              for (int x = 0; x < xs; x++) {
	                if (x != xsl) {
	                  int offset = x + yoffset;
	                  rdata[zsl + z][offset] = getSegVal(selection,classbuf[offset + (zsl + z) * xys], rdata[zsl + z][offset], dist, strength);
	                  if (selection == 4 && dodrop && zsl + z > 0 && zsl + z < zs - 1 && y > 0 && y < ys - 1 && x > 0 && x < xs - 1) {
	                    int nn = 0;
	                    if (classbuf[offset - 1 + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + 1 + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs - 1 + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xs + 1 + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs - 1 + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xs + 1 + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset + xys + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (classbuf[offset - xys + (zsl + z) * xys] == 2) {
	                      nn++;
	                    }
	                    if (nn == 0) {
	                      rdata[zsl + z][offset] = 0;
	                    }
	                  }
	                }
	              }
	            }
	          }
	        }
	        return;
	      }
	      // full calculation: clear the outer border of the volume
	      for (int y = 0; y < ys; y++) {
	        for (int x = 0; x < xs; x++) {
	          rdata[zs - 1][x + y * xs] = 0;
	          rdata[0][x + y * xs] = 0;
	        }
	      }
	    }
	    // Each interior slice gets its edge rows and columns zeroed; every other voxel goes
	    // through getSegVal with its class label.
	    for (int z = 1; z < zs - 1; z++) {
	      for (int x = 0; x < xs; x++) {
	        rdata[z][x] = 0;
	        rdata[z][x + (ys - 1) * xs] = 0;
	      }
	      for (int y = 1; y < ys - 1; y++) {
	        rdata[z][0 + y * xs] = 0;
	        rdata[z][xs - 1 + y * xs] = 0;
	        for (int x = 1; x < xs - 1; x++) {
	          int offset = x + y * xs;
	          int curclass = classbuf[x + y * xs + z * xys];
	          rdata[z][offset] = getSegVal(selection,curclass, rdata[z][offset], dist, strength);
	          if (selection == 4) {
	            if (dodrop) {
	              // The same ten-neighbour class-2 count as in the preview, but stored in segbuf
	              // instead of being applied here; the pass below zeroes each interior voxel whose
	              // count is 0.
	              int nn = 0;
	              if (classbuf[offset - 1 + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset + 1 + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset - xs + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset - xs - 1 + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset - xs + 1 + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset + xs + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset + xs - 1 + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset + xs + 1 + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset + xys + z * xys] == 2) {
	                nn++;
	              }
	              if (classbuf[offset - xys + z * xys] == 2) {
	                nn++;
	              }
	              segbuf[offset + z*xys]=(short) nn;
	            }
	          }
	        }
	      }
	    }
	    // drop voxels that have no neighbour of class 2
	    if (dodrop) {
	      // dodrop requires selection 4, and that full pass has already written segbuf for every
	      // interior voxel read here.
	      int drops = 0;
	      for (int z = 1; z < zs-1; z++) {
	        for (int y = 1; y < ys-1; y++) {
	          for (int x = 1; x < xs-1; x++) {
	            if (segbuf[x + y * xs + z*xys] == 0) {
	              rdata[z][x + y * xs] = 0;
	              drops++;
	            }
	          }
	        }
	      }
	      System.out.println("drops:" + drops);

	    }
	  }
	 /**
	  * Labels other than 0 and 1 come back unchanged; classes 0 and 1 are scaled down with
	  * selection 4 or pulled toward their class average otherwise, and voxels at or past the
	  * midpoint to class 2 are kept.
	  */
	 private short getSegVal(int selection, int curclass, int curdata, int dist, int strength)
	  {
	    int sug, sata, cdist;
	    int val;

	    switch (selection) {
	      case 4:
	        if (curclass == 0 || curclass == 1) {
	          if (strength <= 1) {
	            return (short) curdata;
	          }
	          if (strength >= 20) {
	            return 0;
	          }
	          // cdist > 0 means the voxel is brighter than the class 1 average; sata is how far it
	          // lies toward the class 1–2 midpoint, in thousandths, and at 1000 or more the value
	          // is kept.
	          cdist = (curdata - classaves[1]);
	          if (cdist > 0) {

	            // E.g. averages 900 and 1100 give dist 100; curdata 950 gives sata 500 and sug
	            // 475, which strength 10 keeps as 475 and strength 5 blends to (6*950 + 4*475) /
	            // 10 = 760.
	            sata = 1000 * (cdist) / dist;
	            if (sata < 1000) {
	              sug = sata * curdata / 1000;
	              if (strength >= 10) {
	                sug = sug * (20 - strength) / 10;
	              } else {
	                sug = ((11 - strength) * curdata + (strength - 1) * sug) / 10;
	              }
	              val = sug;
	            } else {
	              return (short) curdata;
	            }
	          } else {
	            // At or below the class 1 average, strength 10 and up removes the voxel; lower
	            // strengths scale it, e.g. 800 at strength 5 becomes 6*800 / 10 = 480.
	            if (strength >= 10) {
	              return 0;
	            }
	            val = (11 - strength) * curdata / 10;
	          }
	        } else {
	          return (short) curdata;
	        }
	        break;
	      default:
	        if (curclass == 0 || curclass == 1) {
	          if (strength <= 1) {
	            return (short) curdata;
	          }
	          // Blends toward the voxel's own class average with weight (strength - 1)/20; e.g.
	          // average 900, value 950 and strength 10 give (11*950 + 9*900) / 20 = 927.
	          sug = ((21 - strength) * curdata + (strength - 1) * classaves[curclass]) / 20;
	          cdist = (curdata - classaves[1]);
	          if (cdist > 0) {
	            sata = 1000 * (cdist) / dist;
	            if (sata < 1000) {
	              // Above the class 1 average the blend fades back toward the raw value by sata;
	              // in the example sata 500 gives (500*927 + 500*950) / 1000 = 938.
	              sug = ((1000 - sata) * sug + sata * curdata) / 1000;
	              val = sug;
	            } else {
	              return (short) curdata;
	            }
	          } else {
	            val = sug;
	          }
	        } else {
	          return (short) curdata;
	        }

	    }
	    return (short) val;
	  }

}
