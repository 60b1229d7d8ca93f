/*
 * Renders each list entry as a fresh horizontal panel rather than as the renderer label itself. A
 * String entry shows a fixed image-ops icon followed by its text. A CImageOp entry shows an icon,
 * a name and a parameter summary, all looked up from its operation code through the three static
 * helpers. A background color set with setBackGround overrides the list's selected and unselected
 * colors for every cell. Operations whose status is not 1 are painted by the inner panel at 25%
 * opacity, and any other value type yields an empty panel.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImageOp;

/** Listendarstellung von Bildoperationen */
public class OpListRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
{
  /** Konstruktor */
  public OpListRenderer()
  {
    setOpaque(true);
    setHorizontalAlignment(LEFT);
    setVerticalAlignment(CENTER);
  }

  /* Hintergrundfarbe
   * @param _c
   */
  public void setBackGround( Color _c )
  {
    // Null keeps the list's own selection-dependent colors. A non-null color is used for selected
    // and unselected rows alike, and the foreground is then left unset.
    m_bgColor = _c;
  }

  /* (non-Javadoc)
   * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
   */
  @Override
  public Component getListCellRendererComponent(JList _list, Object _value, int _index, boolean _isSelected, boolean _cellHasFocus)
  {
    // A new panel is built on every call, so per-row state such as dimming never carries over to
    // another row.
    DimmedPanel panel = new DimmedPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.setAlignmentY(Component.TOP_ALIGNMENT);
    if( m_bgColor != null)
    {
      panel.setBackground(m_bgColor);
    }
    else if( _isSelected )
    {
      panel.setBackground(_list.getSelectionBackground());
      panel.setForeground(_list.getSelectionForeground());
    }
    else
    {
      panel.setBackground(_list.getBackground());
      panel.setForeground(_list.getForeground());
    }
    // Adds one pixel of empty space on each side, so neighbouring rows do not touch.
    panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    if( _value instanceof String )
    {
      ImageIcon icon = ResImg.loadIcon("i_image_ops_20.png"); //$NON-NLS-1$
      JLabel l = new JLabel(icon);
      panel.add(l);

      l = new JLabel((String)_value);
      panel.add(l);
    }
    else if( _value instanceof CImageOp )
    {
      CImageOp op = (CImageOp)_value;
      int status = op.getStatus();
      // only operations with status 1 are shown undimmed
      if (status != 1)
        panel.setDimmed(true);
      int opCode = op.getOperationCode();
      ImageIcon icon = getImageOpIcon(opCode);
      if (icon != null)
      {
        JLabel l = new JLabel(icon);
        panel.add(l);
      }
      else
        panel.add(Box.createHorizontalStrut(20));

      String name = getImageOpName(opCode);
      String parms = getImageOpParms(op);
      // The colon appears only when parameters exist. For example, code 1 with contrast 10 and
      // brightness -5 gives name plus ":C:10 B:-5", while code 4 gives the name alone.
      JLabel l = new JLabel(name + (parms.length() > 0 ? ":" + parms : ""));
      panel.add(l);
    }
    return panel;
  }

  /** Liefert das Image einer Bildoperation
   * @param opCode   OperationCode
   * @return         Icon oder null
   */
  public static ImageIcon getImageOpIcon(int opCode)
  {
    // Returns null for codes 3, 5 and 7, for any code outside 1 to 13, and when loading throws,
    // since the exception is logged and not rethrown. Callers must handle null.
    ImageIcon icon = null;

    try
    {
      if (opCode == 1)
        icon = ResImg.loadIcon("i_adjust_contrast_20.png");
      else if( opCode == 2 )
        icon = ResImg.loadIcon("i_adjust_levels_20.png");
      else if( opCode == 3 )
        icon = null;
      else if (opCode == 4)
        icon = ResImg.loadIcon("i_process_invert_20.png");
      else if( opCode == 5 )
        icon = null;
      else if (opCode == 6)
        icon = ResImg.loadIcon("i_process_lowpass_20.png");
      else if (opCode == 7)
        icon = null;
      else if (opCode == 8)
        icon = ResImg.loadIcon("i_process_median_20.png");
      else if (opCode == 9)
        icon = ResImg.loadIcon("i_process_unsharp_mask_20.png");
      else if (opCode == 10)
        icon = ResImg.loadIcon("i_adjust_contrast_20.png");
      else if (opCode == 11)
        icon = ResImg.loadIcon("i_process_opt_contrast_16.gif");
      else if (opCode == 12)
        icon = ResImg.loadIcon("i_process_ceph_20.png");
      else if (opCode == 13)
        icon = ResImg.loadIcon("i_local_contrast_20.png");
    }
    catch (Exception ex)
    {
      RxLogWriter.writeLogMsg("ImageOpHistoryDlg: getImageOpIcon:", ex); //$NON-NLS-1$
    }
    return icon;
  }

  /**
   * Liefert die Parameter einer Bildoperation
   * @param cimageOp
   * @return
   */
  public static String getImageOpParms(CImageOp cimageOp)
  {
    // Only codes 1, 2, 9, 12 and 13 produce text. Every other code returns an empty string, which
    // the renderer uses to leave out the colon.
    int opCode = cimageOp.getOperationCode();

    if (opCode == 1)
    {
      int contrast = cimageOp.getContrast();
      int brightness = cimageOp.getBrightness();
      return "C:" + contrast + " B:" + brightness;  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    }
    else if( opCode == 2 )
    {
      int minVal = cimageOp.getMinVal();
      int maxVal = cimageOp.getMaxVal();
      double gamma = cimageOp.getGamma();
      // Minimum 10, maximum 240 and gamma 1.5 give "[10,240] γ 1.5". The decimal separator follows
      // the default locale.
      return "[" + minVal + "," + maxVal + "]" + " \u03B3 "  + String.format("%.1f", gamma); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
    }
    else if (opCode == 9)
    {
      double radius = cimageOp.getFilterRadius();
      double amount = cimageOp.getFilterAmount();
      // The radius is rounded to a whole number and the amount is shown as a whole percent: radius
      // 3.0 and amount 0.75 give "E:3 S:75".
      return "E:" + String.format("%.0f", radius) + " S:" + String.format("%.0f", amount*100.); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
    }
    else if (opCode == 13)
    {
      double radius = cimageOp.getFilterRadius();
      double amount = cimageOp.getFilterAmount();
      return "E:" + String.format("%.0f", radius) + " S:" + String.format("%.0f", amount*100.); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
    }
    else if (opCode == 12)
    {
      int nWedgeLeft = cimageOp.getCephWedgeLeft();
      int nWedgeRight = cimageOp.getCephWedgeRight();
      double dGamma = cimageOp.getCephGamma();
      boolean bLeft = cimageOp.getCephLeft();
      // Wedges 5 and 20, gamma 2.0 and the left flag set give "[5,20] γ 2.0 L"; with the flag
      // cleared the text ends in " R".
      return "[" + nWedgeLeft + "," + nWedgeRight + "]" + " \u03B3 "  + String.format("%.1f", dGamma) + (bLeft ? " L":" R"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
    }
    return ""; //$NON-NLS-1$
  }

  /** Liefert den Namen einer Bildoperation
   * @param opCode  Operationscode
   * @return
   */
  public static String getImageOpName(int opCode)
  {
    // Code 7 and unknown codes return an empty name, and codes 10 and 11 share one label.
    String name = ""; //$NON-NLS-1$

    if (opCode == 1)
      name = ResImg.L_CONTR_BRIGHT;
    else if( opCode == 2 )
      name = ResImg.L_ADJUST_LEVELS;
    else if( opCode == 3 )
      name = ResImg.L_EMBOSS;
    else if( opCode == 4 )
      name = ResImg.L_INVERT;
    else if( opCode == 5 )
      name = ResImg.L_EQUALIZE;
    else if( opCode == 6 )
      name = ResImg.TIP_PROCESS_LOWPASS;
    else if( opCode == 7 )
      name = ""; //$NON-NLS-1$
    else if( opCode == 8 )
      name = ResImg.TIP_PROCESS_MEDIAN;
    else if (opCode == 9)
      name = ResImg.TIP_PROCESS_UNSHARP_MASK;
    else if (opCode == 10)
      name = ResImg.TIP_PROCESS_OPT_CONTRAST;
    else if (opCode == 11)
      name = ResImg.TIP_PROCESS_OPT_CONTRAST;
    else if (opCode == 12)
      name = ResImg.L_CEPH_FILTER;
    else if (opCode == 13)
      name = ResImg.L_LOCAL_CONTRAST_FILTER;
    return name;
  }

  /** Private Klasse für abgedunkelten Panel
   */
  private class DimmedPanel extends JPanel
  {
    /**
     * Set only by the renderer, and never cleared, because each panel serves a single row.
     */
    private boolean m_dimmed = false;

    /** das Panel abdunkeln */
    public void setDimmed( boolean _dim )
    {
      m_dimmed = _dim;
    }

    @Override
    public void paint( Graphics _g )
    {
      Graphics2D g2d = (Graphics2D)_g;
      // The composite is set before super.paint, so the background, border and child labels all
      // draw at 25% opacity over whatever lies beneath.
      if (m_dimmed)
      {
        g2d.getComposite();
        float alpha = 0.25F;
        int k = AlphaComposite.SRC_OVER;
        AlphaComposite composite = AlphaComposite.getInstance(k, alpha);
        g2d.setComposite(composite);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      }
      super.paint(g2d);
    }
  } //DimmedPanel

  /**
   * Null by default, so the list's colors apply until setBackGround is called.
   */
  private Color m_bgColor = null;

}
