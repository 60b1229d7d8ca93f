/*
 * Shows a modal dialog for choosing an ImageLayout, either from five preset row layouts or from a
 * custom row or column layout built with combo boxes. create_GUI builds the preset buttons first
 * and then the two custom panels, whose buttons take their preview size from the first preset
 * icon. Each combo change calls paintCustomLayoutImage, which reads the combos through
 * getCustomLayout, stores the result in m_SelectedLayout and redraws that panel's preview. Any
 * preset or custom button sets the selection and closes through onOK, after which callers read
 * getSelectedLayout and getSelectedIndex.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.types.ImageLayout;

@SuppressWarnings("serial")
public class LayoutChooserDlg extends RxDialog
{
  /**
   * Preset icons and layouts, looked up by the index each preset button carries as its action
   * command.
   */
  private LayoutContainer[] m_LayoutContainers;
  /**
   * Written by the preset buttons and also by every preview repaint, so after construction it
   * already holds the column custom layout before any button is pressed.
   */
  private ImageLayout m_SelectedLayout;
  /**
   * Only preset buttons set this, so a custom choice leaves it at its earlier value (0 initially).
   */
  private int m_SelectedIndex;
  /**
   * In both combo arrays the first combo's items start at 1 and later combos' items start at 0,
   * where 0 ends the layout.
   */
  private final JComboBox m_CustomRowLayouts[] = new JComboBox[4];
  private final JComboBox m_CustomColumnLayouts[] = new JComboBox[9];
  /**
   * Preview images drawn in place; the custom buttons show them as icons, so drawing into them
   * changes the button after a repaint.
   */
  private BufferedImage m_CustomRowLayoutImage;
  private BufferedImage m_CustomColumnLayoutImage;

  JPanel m_CustomRowPanel;
  JPanel m_CustomColumnPanel;

  /**
   * @param parent
   *            Owner frame
   * @param layout
   *            Preset layout, may be null
   */
  public LayoutChooserDlg(Frame parent, ImageLayout layout)
  {
    super(parent, ResImg.T_CHOOSE_LAYOUT, true);

    create_GUI();
    setResizable(false);
    setLocationRelativeTo(parent);

    // One combo set gets the preset's counts; the other type's combos are reset so both previews
    // show a valid layout.
    if (layout != null)
    {
      // layout type 1 = rows, 2 = columns
      if (layout.getLayoutType() == 1)
      {
        initCustomLayout(layout.getLayout(), m_CustomRowLayouts);
        setDefaultCustomLayout(m_CustomColumnLayouts);
      }
      else
      {
        initCustomLayout(layout.getLayout(), m_CustomColumnLayouts);
        setDefaultCustomLayout(m_CustomRowLayouts);
      }
    }
    else
    {
      setDefaultCustomLayout(m_CustomColumnLayouts);
      setDefaultCustomLayout(m_CustomRowLayouts);
    }

    // The column preview is painted last, so m_SelectedLayout ends up holding the column layout.
    paintCustomLayoutImage(m_CustomRowLayoutImage, m_CustomRowLayouts, 1);

    paintCustomLayoutImage(m_CustomColumnLayoutImage, m_CustomColumnLayouts, 2);
  }

  public ImageLayout getSelectedLayout()
  {
    return m_SelectedLayout;
  }

  public int getSelectedIndex()
  {
    return m_SelectedIndex;
  }

  public void hideCustomPanel(boolean hide)
  {
    if (hide)
    {
      m_CustomRowPanel.setVisible(false);
      m_CustomColumnPanel.setVisible(false);
      // pack shrinks the dialog to the remaining preset row; the branch below packs again to grow
      // it back.
      pack();
    }
    else
    {
      m_CustomRowPanel.setVisible(true);
      m_CustomColumnPanel.setVisible(true);
      pack();
    }
  }

  private void create_GUI()
  {
    Container cpane = getContentPane();
    BoxLayout layout = new BoxLayout(cpane, BoxLayout.Y_AXIS);
    cpane.setLayout(layout);

    // All presets are type 1 (rows), where each value is the number of cells in one row, e.g. {2,
    // 1} is two cells above one.
    int l_arr[][] = { { 1 }, { 1, 1 }, { 2 }, { 2, 1 }, { 2, 2 } };

    LayoutContainer[] containers = { new LayoutContainer(ResImg.loadIcon("i_layout_r_1.gif"), new ImageLayout(l_arr[0], 1)),
        new LayoutContainer(ResImg.loadIcon("i_layout_r_1_1.gif"), new ImageLayout(l_arr[1], 1)),
        new LayoutContainer(ResImg.loadIcon("i_layout_r_2.gif"), new ImageLayout(l_arr[2], 1)),
        new LayoutContainer(ResImg.loadIcon("i_layout_r_2_1.gif"), new ImageLayout(l_arr[3], 1)),
        new LayoutContainer(ResImg.loadIcon("i_layout_r_2_2.gif"), new ImageLayout(l_arr[4], 1)) };

    // Must be assigned before the custom panels are built, because their buttons read
    // m_LayoutContainers[0] for the preview size.
    m_LayoutContainers = containers;

    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

    for (int n = 0; n < m_LayoutContainers.length; n++)
    {
      JButton button = createLayoutBtn(m_LayoutContainers[n], n);
      panel.add(button);
    }

    cpane.add(panel);

    m_CustomRowPanel = createCustomRowLayoutPanel();
    cpane.add(m_CustomRowPanel);

    m_CustomColumnPanel = createCustomColumnLayoutPanel();
    cpane.add(m_CustomColumnPanel);

    pack();
  }

  protected void onOK()
  {
    // 0 marks confirmation and 2 cancellation; dispose ends the modal wait of the caller.
    m_ReturnValue = 0;
    dispose();
  }

  protected void onCancel()
  {
    m_ReturnValue = 2;
    dispose();
  }

  private JPanel createCustomRowLayoutPanel()
  {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // The first combo offers 1 to 10; first is set to 0 after the first pass so later combos offer
    // 0 to 10.
    int first = 1;
    int last = 11;

    for (int n = 0; n < m_CustomRowLayouts.length; n++)
    {
      m_CustomRowLayouts[n] = new JComboBox();
      m_CustomRowLayouts[n].setAlignmentX(0);
      m_CustomRowLayouts[n].setAlignmentY(0);

      for (int i = first; i < last; i++)
        m_CustomRowLayouts[n].addItem(Integer.toString(i));

      first = 0;
      // Capping the maximum width near the minimum keeps BoxLayout from stretching the combos
      // across the panel.
      Dimension d = m_CustomRowLayouts[n].getMinimumSize();
      d = new Dimension(d.width + 4, d.height);
      m_CustomRowLayouts[n].setMaximumSize(d);
    }

    JButton button = createCustomRowLayoutButton();
    panel.add(button);
    panel.add(Box.createRigidArea(new Dimension(10, 0)));

    CustomRowLayoutListener listener = new CustomRowLayoutListener();

    JPanel comboPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    // Listeners are added only after all items are filled in, so filling the combos does not
    // trigger repaints.
    for (int n = 0; n < m_CustomRowLayouts.length; n++)
    {
      m_CustomRowLayouts[n].addActionListener(listener);
      comboPanel.add(m_CustomRowLayouts[n]);
      comboPanel.add(Box.createRigidArea(new Dimension(0, 2)));
    }
    panel.add(comboPanel);

    panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));

    return panel;
  }

  private JPanel createCustomColumnLayoutPanel()
  {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    int first = 1;
    // Column combos offer 1 to 4 for the first and 0 to 4 for the rest.
    int last = 5;

    for (int n = 0; n < m_CustomColumnLayouts.length; n++)
    {
      m_CustomColumnLayouts[n] = new JComboBox();
      m_CustomColumnLayouts[n].setAlignmentX(0);
      m_CustomColumnLayouts[n].setAlignmentY(0);

      for (int i = first; i < last; i++)
        m_CustomColumnLayouts[n].addItem(Integer.toString(i));

      first = 0;
      Dimension d = m_CustomColumnLayouts[n].getMinimumSize();
      d = new Dimension(d.width + 4, d.height);
      m_CustomColumnLayouts[n].setMaximumSize(d);
    }

    JButton button = createCustomColumnLayoutButton();
    panel.add(button);
    panel.add(Box.createRigidArea(new Dimension(10, 0)));

    CustomColumnLayoutListener listener = new CustomColumnLayoutListener();

    // Column combos sit side by side, one per column, with a top inset of 30 that lowers them
    // beside the button.
    JPanel comboPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

    for (int n = 0; n < m_CustomColumnLayouts.length; n++)
    {
      m_CustomColumnLayouts[n].addActionListener(listener);
      comboPanel.add(m_CustomColumnLayouts[n]);
      comboPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    }
    comboPanel.setBorder(BorderFactory.createEmptyBorder(30, 0, 2, 0));
    panel.add(comboPanel);

    panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));

    return panel;
  }

  private void onCustomRowLayout()
  {
    try
    {
      // A failure is only printed; onOK still runs and keeps whatever m_SelectedLayout the last
      // repaint stored.
      getCustomLayout(m_CustomRowLayouts, 1);
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }

    onOK();
  }

  private void onCustomColumnLayout()
  {
    try
    {
      getCustomLayout(m_CustomColumnLayouts, 2);
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }

    onOK();
  }

  private void onStudyLayout()
  {
    // Fixed column layout of eight columns holding 3, 3, 3, 2, 2, 3, 3, 3 cells.
    int l_arr[] =
      { 3, 3, 3, 2, 2, 3, 3, 3 };
    m_SelectedLayout = new ImageLayout(l_arr, 2);
    onOK();
  }

  protected int getHelpCode()
  {
    return 0;
  }

  private void getCustomLayout(JComboBox[] layoutCombos, int type)
  {
    // Example: row combos showing 2, 1, 0, 3 have indexes 1, 1, 0, 3; counting stops at the 0,
    // giving elements 2 and layout {2, 1}, and the 3 is ignored.
    int elements = 1;
    int n;

    // the layout ends at the first following combo set to 0
    for (n = 1; n < layoutCombos.length; n++)
    {
      if (layoutCombos[n].getSelectedIndex() > 0)
        ++elements;
      else
        break;
    }

    int l_arr[] = new int[elements];

    // The first combo's items start at 1, so its count is index + 1; later combos' indexes equal
    // their shown counts.
    l_arr[0] = layoutCombos[0].getSelectedIndex() + 1;

    for (n = 1; n < elements; n++)
      l_arr[n] = layoutCombos[n].getSelectedIndex();

    m_SelectedLayout = new ImageLayout(l_arr, type);
  }

  private void initCustomLayout(int[] layout, JComboBox[] layoutCombos)
  {
    // Layout values beyond the number of combos are dropped; combos past the layout's length keep
    // their current selection.
    int max = Math.min(layout.length, layoutCombos.length);

    // Values above the item range are clamped to the last item; a first value of 0 gives -1,
    // clearing the selection, which getCustomLayout reads back as 0.
    int index = Math.min(layout[0] - 1, layoutCombos[0].getItemCount() - 1);
    layoutCombos[0].setSelectedIndex(index);

    for (int n = 1; n < max; n++)
    {
      index = Math.min(layout[n], layoutCombos[n].getItemCount() - 1);
      layoutCombos[n].setSelectedIndex(index);
    }
  }

  private void setDefaultCustomLayout(JComboBox layoutCombos[])
  {
    // Index 0 is 1 in the first combo and 0 in the others, so the result is a single-cell layout
    // {1}.
    for (int n = 0; n < layoutCombos.length; n++)
      layoutCombos[n].setSelectedIndex(0);
  }

  private JButton createCustomRowLayoutButton()
  {
    Action action = new AbstractAction(ResImg.L_CUSTOM)
    {
      public void actionPerformed(ActionEvent e)
      {
        onCustomRowLayout();
      }
    };

    JButton button = new JButton(action);
    button.setAlignmentX(0);
    button.setAlignmentY(0);

    // The preview has the same size as the first preset icon.
    ImageIcon icon = m_LayoutContainers[0].getIcon();
    Image image = icon.getImage();
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    m_CustomRowLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    icon = new ImageIcon(m_CustomRowLayoutImage);
    button.setIcon(icon);

    return button;
  }

  private JButton createCustomColumnLayoutButton()
  {
    Action action = new AbstractAction(ResImg.L_CUSTOM)
    {
      public void actionPerformed(ActionEvent e)
      {
        onCustomColumnLayout();
      }
    };

    JButton button = new JButton(action);
    button.setAlignmentX(0);
    button.setAlignmentY(0);

    ImageIcon icon = m_LayoutContainers[0].getIcon();
    Image image = icon.getImage();
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    m_CustomColumnLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    icon = new ImageIcon(m_CustomColumnLayoutImage);
    button.setIcon(icon);

    return button;
  }

  private void paintCustomLayoutImage(BufferedImage layoutImage, JComboBox[] layoutCombos, final int layoutType)
  {
    if (layoutImage == null)
      return;

    // Clears to white and draws a two-pixel black frame before the cells.
    Graphics2D g = layoutImage.createGraphics();
    int width = layoutImage.getWidth();
    int height = layoutImage.getHeight();

    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);

    g.setColor(Color.BLACK);

    g.drawRect(0, 0, width - 1, height - 1);
    g.drawRect(1, 1, width - 3, height - 3);

    // Besides feeding the preview, this overwrites m_SelectedLayout with the combos' layout.
    getCustomLayout(layoutCombos, layoutType);

    int[] layout = m_SelectedLayout.getLayout();

    // A first count of 0 leaves only the cleared frame in the image.
    if (layout.length == 0 || layout[0] == 0)
      return;

    if (layoutType == 1)
    {
      // Example with height 40 and layout {2, 1}: rows are 20 high, horizontal lines fall at y 20
      // and 40, and the first row gets vertical lines at width/2 and width from y 20 up to 0.
      int row_height = height / layout.length;
      int ry = row_height;

      for (int n = 0; n < layout.length; n++)
      {
        double rx = 0;
        g.drawLine((int) rx, ry, width - 1, ry);

        if (layout[n] > 1)
        {
          double column_width = ((double) width) / layout[n];

          for (int m = 0; m < layout[n]; m++)
          {
            rx += column_width;
            g.drawLine((int) rx, ry, (int) rx, ry - row_height);
          }
        }

        ry += row_height;
      }
    }
    else
    {
      // Example with width 40 and layout {3}: the single column is 40 wide, its right line falls
      // at x 40, and rows of 13 give lines at y 13, 26 and 39.
      double column_width = ((double) width) / layout.length;
      double rx = 0;

      for (int n = 0; n < layout.length; n++)
      {
        int ry = 0;
        int x = (int) (rx + column_width);
        g.drawLine(x, ry, x, ry + height);

        if (layout[n] > 1)
        {
          int row_height = (int) (((double) height) / layout[n]);

          for (int m = 0; m < layout[n]; m++)
          {
            ry += row_height;
            g.drawLine((int) rx, ry, x, ry);
          }
        }

        rx += column_width;
      }
    }

    g.dispose();
    // Repainting the content pane makes the custom button show the redrawn image.
    getContentPane().repaint();
  }

  private JButton createLayoutBtn(LayoutContainer imgLayout, int index)
  {
    Action action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // The button's index comes back from the action command set below.
          int idx = Integer.parseInt(e.getActionCommand());

          m_SelectedLayout = m_LayoutContainers[idx].getLayout();
          m_SelectedIndex = idx;
          onOK();
        }
        catch (Throwable ex)
        {
          System.out.println(ex);
          ex.printStackTrace();
        }
      }
    };
    action.putValue(Action.SMALL_ICON, imgLayout.getIcon());
    action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(index));

    return new JButton(action);
  }

  /**
   * Repaints the row preview on each row combo change, which also refreshes m_SelectedLayout.
   */
  class CustomRowLayoutListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      paintCustomLayoutImage(m_CustomRowLayoutImage, m_CustomRowLayouts, 1);
    }
  }

  /**
   * Same as the row listener, for the column combos and type 2.
   */
  class CustomColumnLayoutListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      paintCustomLayoutImage(m_CustomColumnLayoutImage, m_CustomColumnLayouts, 2);
    }
  }

  /**
   * Pairs a preset button's icon with the layout it selects.
   */
  private class LayoutContainer
  {
    private ImageIcon m_Icon;
    private ImageLayout m_Layout;

    private LayoutContainer(ImageIcon icon, ImageLayout layout)
    {
      m_Icon = icon;
      m_Layout = layout;
    }

    private ImageIcon getIcon()
    {
      return m_Icon;
    }

    private ImageLayout getLayout()
    {
      return m_Layout;
    }
  }
}
