/*
 * Modal or modeless color picker that keeps two colors: one follows the chooser live and drives
 * the preview, the other is committed only by OK or setColor. OK passes the committed color to the
 * IColorReceiver, clears the selected state of the source button and hides the dialog; Cancel
 * restores the preview and hides it. The layout is packed and then widened when the title is wider
 * than the content pane.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

public final class ColorChooserDlg extends RxDialog {

	/**
	 * m_SelectedColor changes with every chooser change, while m_CurrentColor changes only in onOK
	 * and setColor; getColor returns m_CurrentColor.
	 */
	Color m_SelectedColor = Color.BLUE;
	Color m_CurrentColor = Color.BLUE;
	protected JColorChooser m_ColorChooser;
	protected JLabel m_PreviewLabel;
	AbstractButton m_Source;
	IColorReceiver m_ColorReceiver;

	public ColorChooserDlg(Frame frameParent, IColorReceiver colorReceiver, AbstractButton source) {
		this(frameParent, colorReceiver, source, false);
	}

	public ColorChooserDlg(Frame frameParent, IColorReceiver colorReceiver, AbstractButton source, boolean modal) {
		super(frameParent, "", modal, true);

		m_ColorReceiver = colorReceiver;
		m_Source = source;
		create_GUI();
		if (frameParent != null) {
			setLocationRelativeTo(frameParent);
		} else if (source != null) {
			Point pt = new Point(source.getLocationOnScreen());
			pt.y += getHeight() / 2;
			setLocation(pt);
		}
	}
  
	public ColorChooserDlg(Dialog dialogParent, IColorReceiver colorReceiver, AbstractButton source, boolean modal) {
		super(dialogParent, "", modal, true);

		m_ColorReceiver = colorReceiver;
		m_Source = source;
		create_GUI();
		if (dialogParent != null) {
			setLocationRelativeTo(dialogParent);
		} else if (source != null) {
			Point pt = new Point(source.getLocationOnScreen());
			pt.y += getHeight() / 2;
			setLocation(pt);
		}
	}

	/**
	 * Shows the committed color again in the preview, dropping any preview of an uncommitted pick.
	 */
	public void conclude() {
		m_PreviewLabel.setBackground(m_CurrentColor);
	}

	/**
	 * Commits the live pick before notifying the receiver, so the receiver and getColor agree.
	 */
	protected void onOK() {
		m_CurrentColor = m_SelectedColor;
		if (m_ColorReceiver != null) {
			m_ColorReceiver.setColor(m_CurrentColor);
		}
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		setVisible(false);
	}

	protected int getHelpCode() {
		return 20;
	}

	/**
	 * Leaves m_CurrentColor unchanged and only puts the committed color back into the preview.
	 */
	protected void onCancel() {
		m_PreviewLabel.setBackground(m_CurrentColor);
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		setVisible(false);
	}

	public Color getColor() {
		return m_CurrentColor;
	}

	/**
	 * A null color still reaches the preview label, but the chooser is not updated.
	 */
	public void setColor(Color color) {
		m_CurrentColor = color;
		m_SelectedColor = color;
		m_PreviewLabel.setBackground(m_CurrentColor);
		if (m_ColorChooser != null) {
			if (m_CurrentColor != null) {
				m_ColorChooser.setColor(m_CurrentColor);
			}
		}
	}

	private void create_GUI() {

		Container contentPane = getContentPane();
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_PreviewLabel = new JLabel();
		m_PreviewLabel.setBackground(Color.blue);
		m_PreviewLabel.setOpaque(true);
		m_PreviewLabel.setPreferredSize(new Dimension(100, 65));
		JPanel previewPanel = new JPanel(new BorderLayout());
		previewPanel.add(m_PreviewLabel, BorderLayout.CENTER);
		previewPanel.setBorder(BorderFactory.createTitledBorder("Preview"));

		m_ColorChooser = new JColorChooser(Color.CYAN);
		// Each selection change updates the live pick and the preview but commits nothing.
		ChangeListener colorChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_SelectedColor = m_ColorChooser.getColor();
				m_PreviewLabel.setBackground(m_SelectedColor);
			}
		};
		m_ColorChooser.getSelectionModel().addChangeListener(colorChangeListener);
		m_ColorChooser.setBorder(BorderFactory.createTitledBorder("Choose Color"));
		// Hides the chooser's own preview area, so the label below is the only preview.
		m_ColorChooser.getPreviewPanel().getParent().setVisible(false);
		
		basePanel.add(m_ColorChooser, "Center");
		basePanel.add(previewPanel, "Last");

		contentPane.add(basePanel);
		addOkCancelPanel();
		
		// Packing first makes the content pane displayable and sized, so getGraphics and getWidth
		// return usable values for the title check.
		pack();

		// widen the content pane if the title does not fit
		String title = getTitle();
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		int w = (int) r2d.getWidth();
		// Adds 28 pixels to the measured title width; for example a 300 pixel title gives 328, and
		// a content pane 320 wide is widened to 328.
		w += 28;
		int width = contentPane.getWidth();
		if (w > width) {
			this.setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w, d.height));
			contentPane.setMaximumSize(new Dimension(w, d.height));
			contentPane.setPreferredSize(new Dimension(w, d.height));
			contentPane.setSize(new Dimension(w, d.height));
			this.setResizable(false);
		}
		// Packs again so the dialog takes on the widened preferred size.
		pack();
	}
}
