/*
 * Builds one row of an overlay list. The row has a header strip with a preview thumbnail, a name,
 * enable checkboxes and a color button, followed by either a transparency and threshold pair or a
 * transparency and comment pair, chosen from the overlay type and whether an image was supplied.
 * Each control edit copies the current overlay, applies the change to the copy and passes the old
 * and new overlays through updateSelectedOverlay to the image controller and renderer. It then
 * writes the change back into m_Overlay and the OverlayListElementValues snapshot.
 * setElementValues works the other way, pushing a stored snapshot into the controls and the
 * overlay.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.ui.GradientJPanel;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Overlay;

/**
 * Implements FocusListener only so that the comment text field can commit its text when it loses
 * focus.
 */
public class OverlayListElement extends JPanel implements FocusListener {

	/**
	 * Bit flags in the overlay's enabled mask, matching the 3D and 2D checkbox tooltips. For
	 * example, a mask of 3 has both bits set, and 3 ^ FLAG3D = 1 leaves only the 2D bit.
	 */
	public final static int FLAG3D = 2;
	public final static int FLAG2D = 1;

	private Img3DModule m_Module = null;
	private AbstractRenderingPanel m_RendererPanel = null;
	/**
	 * Live overlay edited by this row; listeners apply each change to a copy first and mirror it
	 * here only after updateSelectedOverlay returns.
	 */
	private Overlay m_Overlay = null;
	/**
	 * Stays null unless an image is passed in; when set, it supplies the preview, the name
	 * fallback and, for type 1, the comment.
	 */
	private CImage m_CImage = null;
	private ActionController m_ActionController;
	private IImagingProxy m_ImagingProxy;
	private ImageController m_ImageController;
	private JPanel m_Panel;

	private JSlider m_TransparencySlider = null;
	private JSlider m_ThresholdSlider = null;
	private JCheckBox m_ChkBox3D = null;
	private JCheckBox m_ChkBox2D = null;
	private JCheckBox m_ChkBoxOutline = null;
	private BoxIcon m_Icon = null;

	private JTextField m_CommentField = null;
	private JLabel m_CommentRead = null;
	private JPanel m_CommentPanel = null;

	/**
	 * A non-null timer means a hover fade is running; m_FadeInColor counts its steps from 1 up to
	 * 10.
	 */
	private Timer m_FadeInTimer = null;
	private int m_FadeInColor = 0;

	/**
	 * Snapshot of the row's control values, filled at the end of the constructor and kept in step
	 * by every listener so that it can be read and restored later.
	 */
	private OverlayListElementValues m_ElementValues;

	public OverlayListElement(JPanel overlaySelPanel, Img3DModule module,
			AbstractRenderingPanel rendererPanel,
			ActionController panoramicActionController,
			IImagingProxy imagingProxy, ImageController imageController,
			Overlay overlay, CImage image) {
		m_Overlay = overlay;
		m_Module = module;
		m_RendererPanel = rendererPanel;
		m_Panel = overlaySelPanel;
		m_ActionController = panoramicActionController;
		m_ImagingProxy = imagingProxy;
		m_ImageController = imageController;

		if (image != null)
			m_CImage = image;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setFont(VoxelCubeUI.m_SmallFont);

		// Using the same preferred and maximum size stops BoxLayout from stretching the row beyond
		// 160x80 in a vertical list.
		Dimension dim = new Dimension(160, 80);
		setPreferredSize(dim);
		setMaximumSize(dim);

		// The transparency panel is always built, so m_TransparencySlider always exists, even when
		// the branches below do not add that panel.
		JPanel controls = createControls();
		JPanel transparencyPanel = createTransparencyPanel();
		// A threshold panel is built only for types 0 and 3 without an image, and a comment panel
		// only for type 1 with an image; in any other case m_ThresholdSlider or m_CommentField
		// remains null.
		JPanel thresholdPanel = null;
		if ((m_Overlay.getType() == 0 || m_Overlay.getType() == 3)
				&& image == null)
			thresholdPanel = createThresholdPanel();

		JPanel commentPanel = null;
		if (m_Overlay.getType() == 1 && image != null)
			commentPanel = createCommentPanel();

		add(controls);

		// Exactly one of these branches adds the transparency panel plus its partner; otherwise
		// the row shows only the header strip.
		if (m_Overlay.getType() == 1 && commentPanel != null) {
			add(transparencyPanel);
			add(commentPanel);
		} else if ((m_Overlay.getType() == 0 || m_Overlay
				.getType() == 3)
				&& thresholdPanel != null) {
			add(transparencyPanel);
			add(thresholdPanel);
		}

		/** Add filled information */
		m_ElementValues = new OverlayListElementValues();
		// Type 1 with an image records the comment and the overlay itself, while the other form
		// records the threshold instead; if neither branch runs, the snapshot keeps whatever its
		// constructor set.
		if (m_Overlay.getType() == 1 && m_CImage != null
				&& m_TransparencySlider != null) {
			m_ElementValues.setElementValues(
					(m_Overlay.getEnabled() & FLAG3D) == FLAG3D,
					(m_Overlay.getEnabled() & FLAG2D) == FLAG2D, new Color(
							m_Overlay.getColor()), m_Overlay.getType(),
					m_TransparencySlider.getValue(),
					m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS), m_Overlay);
		} else if (m_ThresholdSlider != null && m_TransparencySlider != null) {
			m_ElementValues.setElementValues(
					(m_Overlay.getEnabled() & FLAG3D) == FLAG3D,
					(m_Overlay.getEnabled() & FLAG2D) == FLAG2D, new Color(
							m_Overlay.getColor()), m_Overlay.getType(),
					m_ThresholdSlider.getValue(), m_TransparencySlider
							.getValue());
		}
	}

	/**
	 * Puts a label and a hidden text field in the same slot. A click swaps the label for the
	 * field, Enter or focus loss commits the text, and Escape reverts it. The method requires
	 * m_CImage to be non-null.
	 */
	private JPanel createCommentPanel() {
		JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(0);
		panel.setOpaque(false);

		String comment = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		// Whitespace-only comments are treated as empty, so they show the placeholder label
		// instead of blank text.
		if (comment == null || comment.trim().length() < 1)
			comment = "";
		m_CommentField = new JTextField(comment);
		m_CommentField.setFont(VoxelCubeUI.m_SmallFont.deriveFont(Font.BOLD));
		m_CommentField.setBorder(null);
		m_CommentField.addActionListener(new TextFieldAction());
		// Registering the row as focus listener routes the field's focus loss to focusLost, which
		// commits the text.
		m_CommentField.addFocusListener(this);
		m_CommentField.setVisible(false);

		// Escape discards the edit by restoring the stored comment, not the label's placeholder.
		// Nothing new is written to the image.
		m_CommentField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent ke) {
			}

			@Override
			public void keyReleased(KeyEvent ke) {
				// The field is hidden and then refilled from the image attribute, so the typed
				// text is dropped before the label reappears.
				if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
					m_CommentField.setVisible(false);
					String stored = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
					if (stored == null || stored.trim().length() < 1)
						stored = "";
					m_CommentField.setText(stored);
					m_CommentRead.setVisible(true);
				}
			}

			@Override
			public void keyPressed(KeyEvent ke) {
			}
		});

		panel.add(Box.createHorizontalStrut(3));
		// The placeholder is drawn in the background color, so it stays nearly invisible until the
		// hover fade darkens it.
		if (comment.length() < 1) {
			m_CommentRead = new JLabel("Add Comment");
			m_CommentRead.setForeground(LAFConstants.BACKGROUND);
		} else {
			m_CommentRead = new JLabel(comment);
			m_CommentRead.setForeground(Color.BLACK);
		}

		// A width of 156 plus the 3-pixel strut keeps the comment slot inside the 160-pixel row;
		// the label and field share the size so that swapping them does not shift the layout.
		Dimension dim = new Dimension(156, m_CommentRead.getPreferredSize().height);
		m_CommentRead.setPreferredSize(dim);
		m_CommentRead.setMaximumSize(dim);
		m_CommentField.setPreferredSize(dim);
		m_CommentField.setMaximumSize(dim);
		m_CommentRead.setFont(VoxelCubeUI.m_SmallFont.deriveFont(Font.BOLD));
		m_CommentRead.setHorizontalTextPosition(SwingConstants.CENTER);
		m_CommentRead.setHorizontalAlignment(SwingConstants.CENTER);
		m_CommentField.setHorizontalAlignment(SwingConstants.CENTER);

		panel.add(m_CommentRead);
		panel.add(m_CommentField);

		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent me) {
				// A fade starts only when none is running and the field text is empty, that is,
				// while the placeholder is showing.
				if (m_FadeInTimer != null
						|| m_CommentField.getText().length() > 0)
					return;

				m_FadeInColor = 1;
				// Every 20 ms this steps the label color from the background toward black in ten
				// steps. For example, a red channel of 200 drops by 200/10 = 20 per tick: 180
				// after step 1 and 0 after step 10.
				m_FadeInTimer = new Timer(20, new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent ae) {
						int fromRed, fromGreen, fromBlue, toRed, toGreen, toBlue, curRed, curGreen, curBlue;

						fromRed = LAFConstants.BACKGROUND.getRed();
						fromGreen = LAFConstants.BACKGROUND.getGreen();
						fromBlue = LAFConstants.BACKGROUND.getBlue();

						toRed = toGreen = toBlue = 0;

						curRed = fromRed - (fromRed - toRed) / 10
								* m_FadeInColor;
						curGreen = fromGreen - (fromGreen - toGreen) / 10
								* m_FadeInColor;
						curBlue = fromBlue - (fromBlue - toBlue) / 10
								* m_FadeInColor;

						// Each channel is clamped to 0..255 because the Color constructor throws
						// IllegalArgumentException outside that range.
						if (curRed < 0)
							curRed = 0;
						if (curRed > 255)
							curRed = 255;
						if (curGreen < 0)
							curGreen = 0;
						if (curGreen > 255)
							curGreen = 255;
						if (curBlue < 0)
							curBlue = 0;
						if (curBlue > 255)
							curBlue = 255;
						m_CommentRead
								.setForeground(new Color(curRed, curGreen,
										curBlue));

						m_FadeInColor++;

						// After the tenth tick the timer stops and the field is cleared, so the
						// next mouseEntered can start a new fade.
						if (m_FadeInColor > 10) {
							m_FadeInTimer.stop();
							m_FadeInTimer = null;
						}
					}
				});
				m_FadeInTimer.start();

			}

			@Override
			public void mouseExited(MouseEvent me) {
				// Leaving the panel cancels any running fade and snaps the label to its final
				// color: background for the empty placeholder, black for real text.
				if (m_FadeInTimer != null) {
					m_FadeInTimer.stop();
					m_FadeInTimer = null;
				}
				if (m_CommentField.getText().length() < 1) {
					m_CommentRead.setForeground(LAFConstants.BACKGROUND);
				} else {
					m_CommentRead.setForeground(Color.black);
				}
			}

			@Override
			public void mouseClicked(MouseEvent me) {
				// Clicks are ignored while editing. Otherwise the label is swapped for the field,
				// and all text is selected so that typing replaces it.
				if (m_CommentField.isVisible())
					return;
				m_CommentRead.setVisible(false);
				m_CommentField.setVisible(true);
				m_CommentField.requestFocus();
				m_CommentField.setSelectionStart(0);
				m_CommentField.setSelectionEnd(m_CommentField.getText().length());
			}
		});

		return panel;
	}

	private JPanel createThresholdPanel() {
		// Lays out the threshold value label next to its slider; the label is updated by
		// SliderAction.
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setOpaque(false);

		JLabel label = new JLabel();
		label.setFont(VoxelCubeUI.m_SmallFont);
		label.setText(String.valueOf(m_Overlay.getThreshold()));
		label.setAlignmentX(Component.LEFT_ALIGNMENT);

		int max = 4095;

		// The slider range is 1..4095; a stored threshold outside that range makes the JSlider
		// constructor throw IllegalArgumentException.
		m_ThresholdSlider = new JSlider(JSlider.HORIZONTAL,
				1, max, m_Overlay
						.getThreshold());
		m_ThresholdSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The listener is attached after construction, so setting the initial value does not
		// trigger an overlay update.
		m_ThresholdSlider.addChangeListener(new SliderAction(label,
				m_ThresholdSlider));
		m_ThresholdSlider.setOpaque(false);

		Dimension dim = new Dimension(120, 20);

		m_ThresholdSlider.setPreferredSize(dim);
		m_ThresholdSlider.setMaximumSize(dim);

		panel.add(Box.createHorizontalStrut(3));
		panel.add(Box.createHorizontalGlue());
		panel.add(label);
		panel.add(m_ThresholdSlider);
		panel.add(Box.createHorizontalStrut(1));
		return panel;
	}

	private JPanel createTransparencyPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setOpaque(false);

		JLabel leftLabel = new JLabel();
		leftLabel.setFont(VoxelCubeUI.m_SmallFont);

		// Transparency above 1.0 is taken as a percentage and rescaled in place on the overlay,
		// e.g. 40 becomes 0.4; values from 0 to 1 are kept as fractions.
		if (m_Overlay.getTransparency() > 1.0) {
			m_Overlay.setTransparency(m_Overlay.getTransparency() / 100.0);
		}

		leftLabel.setText(String.valueOf((int) (m_Overlay.getTransparency() * 100.0)) + " %");
		leftLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// The slider works in whole percent, so 0.4 starts it at 40; the fraction is truncated,
		// not rounded.
		m_TransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, (int) (m_Overlay.getTransparency() * 100.0));
		m_TransparencySlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_TransparencySlider.addChangeListener(new SliderAction(leftLabel, m_TransparencySlider));
		m_TransparencySlider.setOpaque(false);

		Dimension dim = new Dimension(120, 20);
		m_TransparencySlider.setPreferredSize(dim);
		m_TransparencySlider.setMaximumSize(dim);

		panel.add(Box.createHorizontalStrut(3));
		panel.add(Box.createHorizontalGlue());
		panel.add(leftLabel);
		panel.add(m_TransparencySlider);
		panel.add(Box.createHorizontalStrut(1));

		return panel;
	}

	private JPanel createControls() {
		JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(0);
		panel.setOpaque(false);

		Color borderColor = new Color(0x5A75BC);

		GradientJPanel gradPan = new GradientJPanel(null, false, false);
		gradPan.setLayout(new BoxLayout(gradPan, BoxLayout.X_AXIS));
		gradPan.setAlignmentX(0.5f);
		gradPan.setAlignmentY(0);
		gradPan.setBackground(borderColor);

		JLabel lblPreview = new JLabel("");
		lblPreview.setFont(VoxelCubeUI.m_SmallFont);
		lblPreview.setIcon(createPreviewImage(m_CImage));

		// Types 0 and 3 always show the soft-tissue label. A blank name falls back to the image
		// date-time or a fixed label, and with an image present only the text before the first
		// space is kept, e.g. "Scan A" shows "Scan".
		String text = m_Overlay.getName();
		if (m_Overlay.getType() == 0
				|| m_Overlay.getType() == 3) {
			text = ResImg3D.L_SOFT_TISSUE;
		}
		if (text == null || text.trim().length() < 1) {
			if (m_CImage != null) {
				text = m_CImage.getImageDateTime();
				String[] parts = text.split(" ");
				text = parts[0];
			} else {
				text = "ProFace";
			}
		} else if (m_CImage != null) {
			String[] parts = text.split(" ");
			text = parts[0];
		}

		
		JLabel lblName = new JLabel(text);
		lblName.setHorizontalTextPosition(SwingConstants.CENTER);
		lblName.setBackground(borderColor);
		lblName.setForeground(Color.WHITE);

		lblName.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));

		m_ChkBox3D = new JCheckBox("3");
		m_ChkBox3D.setFont(VoxelCubeUI.m_SmallFont);
		// Each checkbox starts from its bit in the enabled mask, so the checkbox and the mask
		// agree when the row is built.
		m_ChkBox3D.setSelected((m_Overlay.getEnabled() & FLAG3D) == FLAG3D);
		m_ChkBox3D.setHorizontalTextPosition(SwingConstants.LEADING);
		m_ChkBox3D.addActionListener(new ChkBoxAction());
		m_ChkBox3D.setIconTextGap(0);
		m_ChkBox3D.setToolTipText(ResImg3D.TIP_SHOW_OVERLAY_IN_3D_RENDERING);

		m_ChkBox2D = new JCheckBox("2");
		m_ChkBox2D.setFont(VoxelCubeUI.m_SmallFont);
		m_ChkBox2D.setSelected((m_Overlay.getEnabled() & FLAG2D) == FLAG2D);
		m_ChkBox2D.setHorizontalTextPosition(SwingConstants.LEADING);
		m_ChkBox2D.addActionListener(new ChkBoxAction());
		m_ChkBox2D.setIconTextGap(0);
		m_ChkBox2D.setToolTipText(ResImg3D.TIP_SHOW_OVERLAY_IN_2D_SLICES);

		m_ChkBoxOutline = new JCheckBox("O");
		m_ChkBoxOutline.setFont(VoxelCubeUI.m_SmallFont);
		// The outline checkbox reflects type 3; toggling it switches the overlay between types 3
		// and 0.
		m_ChkBoxOutline.setSelected(m_Overlay.getType() == 3);
		m_ChkBoxOutline.setHorizontalTextPosition(SwingConstants.LEADING);
		m_ChkBoxOutline.addActionListener(new ChkBoxAction());
		m_ChkBoxOutline.setIconTextGap(0);
		m_ChkBoxOutline.setToolTipText(ResImg3D.TIP_SHOW_OUTLINE);

		JLabel cLabel = new JLabel("C");
		cLabel.setFont(VoxelCubeUI.m_SmallFont);
		// A stored color of 0 is treated as unset and shown as the default blue.
		Color color = new Color(0, 128, 255);
		if (m_Overlay.getColor() != 0)
			color = new Color(m_Overlay.getColor());

		m_Icon = new BoxIcon(color, 1);
		int w = m_Icon.getIconWidth();
		int h = m_Icon.getIconHeight();
		Dimension dim = new Dimension(w, h);
		JButton colorButton = new JButton(m_Icon);
		colorButton.setMinimumSize(dim);
		colorButton.setPreferredSize(dim);
		colorButton.setMaximumSize(dim);
		colorButton.setToolTipText(ResImg3D.TIP_SELECT_COLOR);
		colorButton.setOpaque(false);
		colorButton.addActionListener(new ColorButtonAction(this, m_Icon));

		gradPan.add(Box.createHorizontalStrut(2));
		gradPan.add(lblPreview);
		gradPan.add(Box.createHorizontalStrut(2));
		gradPan.add(lblName);
		gradPan.add(Box.createHorizontalGlue());
		// The 3D checkbox is shown for every type, the 2D checkbox only for type 1, and the
		// outline checkbox only for types 0 and 3.
		gradPan.add(m_ChkBox3D);
		if (m_Overlay.getType() == 1)
			gradPan.add(m_ChkBox2D);
		if (m_Overlay.getType() == 0
				|| m_Overlay.getType() == 3)
			gradPan.add(m_ChkBoxOutline);
		gradPan.add(Box.createHorizontalStrut(2));
		gradPan.add(cLabel);
		gradPan.add(colorButton);
		gradPan.add(Box.createHorizontalStrut(2));

		panel.add(gradPan);

		return panel;
	}

	/**
	 * Takes the cached volume preview whose image ID matches, or else decodes the image, then
	 * shrinks and fits the result into a small rounded thumbnail. Returns null when there is no
	 * image, no pixel data or a failure.
	 */
	private ImageIcon createPreviewImage(CImage cimage) {
		ImageIcon icon = null;
		BufferedImage bi = null;

		/** Get preview image */
		if (cimage != null) {
			int id = cimage.getImageID();
			int row = 0;
			// If no ID matches, row ends equal to the array length, which the bounds check below
			// catches before indexing.
			for (CImage cim : m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages) {
				if (cim.getImageID() == id)
					break;
				row++;
			}

			if (row < m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages.length
					&& m_Module.m_VolumePreview.m_PreviewImages[row] != null) {
				bi = m_Module.m_VolumePreview.m_PreviewImages[row];
			} else {
				// Decode errors are swallowed, leaving bi null and the label without an icon.
				CDecodedImage cimg = new CDecodedImage(cimage);
				if (cimage.getArrImage() != null) {
					try {
						cimg.decode();
						bi = cimg.getDisplayImage(false);
					} catch (Exception e) {
					}
				}
			}
		}

		/** Create preview image if available */
		if (bi != null) {
			try {
				BufferedImage bimageSS = bi;

				// Three successive bilinear halvings reduce each side to one eighth, e.g. 512x512
				// becomes 256, then 128, then 64.
				double xyScale = 2.0;
				BufferedImage bimageSSS = new BufferedImage(
						(int) (bimageSS.getWidth() / xyScale),
						(int) (bimageSS.getHeight() / xyScale),
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D g22 = bimageSSS.createGraphics();

				g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g22.drawImage(bimageSS, 0, 0,
						(int) (bimageSS.getWidth() / xyScale),
						(int) (bimageSS.getHeight() / xyScale), null);
				g22.dispose();

				bimageSS = bimageSSS;

				bimageSSS = new BufferedImage(
						(int) (bimageSS.getWidth() / xyScale),
						(int) (bimageSS.getHeight() / xyScale),
						BufferedImage.TYPE_INT_ARGB);
				g22 = bimageSSS.createGraphics();

				g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g22.drawImage(bimageSS, 0, 0,
						(int) (bimageSS.getWidth() / xyScale),
						(int) (bimageSS.getHeight() / xyScale), null);
				g22.dispose();
				bimageSS = bimageSSS;

				bimageSSS = new BufferedImage(
						(int) (bimageSS.getWidth() / xyScale),
						(int) (bimageSS.getHeight() / xyScale),
						BufferedImage.TYPE_INT_ARGB);
				g22 = bimageSSS.createGraphics();

				g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g22.drawImage(bimageSS, 0, 0,
						(int) (bimageSS.getWidth() / xyScale),
						(int) (bimageSS.getHeight() / xyScale), null);
				g22.dispose();
				bimageSS = bimageSSS;

				// The longer side fills the 30-pixel icon and the shorter side is centered. For
				// example, rw=64 and rh=48 give scale 64/30 = 2 (integer division), rho=16, a top
				// offset of 16/2/2 = 4 and an image height of 30 - 16/2 = 22.
				int iconwidth = 30;
				int iconheight = 30;
				int rw = bimageSS.getWidth();
				int rh = bimageSS.getHeight();
				int rwo = 0;
				int rho = 0;
				double scalex = rw / iconwidth;
				double scaley = rh / iconheight;
				double scale = scalex;
				if (rw < rh) {
					rwo = rh - rw;
					scale = scaley;
				}
				if (rh < rw) {
					rho = rw - rh;
					scale = scalex;
				}
				/* Create the buffered image */
				BufferedImage bu = new BufferedImage(iconwidth, iconheight,
						BufferedImage.TYPE_INT_ARGB);
				/* Get its graphics context and draw the icon */
				Graphics2D g = (Graphics2D) bu.getGraphics();

				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				int imagecornerx = (int) (rwo / 2 / scale);
				int imagecornery = (int) (rho / 2 / scale);
				int imagewidth = iconwidth - (int) (rwo / scale);
				int imageheight = iconheight - (int) (rho / scale);

				g.drawImage(bimageSS, imagecornerx, imagecornery, imagewidth,
						imageheight, null);

				// An 8-pixel rounded-rectangle stroke in a fully transparent color is drawn along
				// the image bounds under the composite rule set below, shaping the thumbnail's
				// edge.
				g.setStroke(new BasicStroke(8f));
				g.setColor(new Color(0, 0, 0, 0));

				int alpha = 6;
				g.setComposite(AlphaComposite.getInstance(alpha));
				g.drawRoundRect(imagecornerx, imagecornery, imagewidth - 1,
						imageheight - 1, 15, 15);
				g.dispose();

				// Trims 4 pixels on the left, 3 on the top and 3 on each of the other sides,
				// leaving a 23x24 icon from the 30x30 buffer.
				bu = bu.getSubimage(4, 3, bu.getWidth() - 7, bu.getHeight() - 6);

				icon = new ImageIcon(bu);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return icon;
	}

	/**
	 * Gives the image controller the before and after overlays and renders whatever it returns; if
	 * it throws, the locally modified copy is rendered instead.
	 */
	private void updateSelectedOverlay(Overlay overlayBeforeMods,
			Overlay modifiedOverlay) {
		try {
			modifiedOverlay = m_ImageController.updateOverlay(
					overlayBeforeMods, modifiedOverlay);
		} catch (Exception e) {
		}

		if (m_RendererPanel != null)
			m_RendererPanel.updateOverlay(modifiedOverlay, true);
	}

	// ---- Inner classes ---- //

	private class BoxIcon implements Icon {
		/**
		 * Paints a 12x12 dark-gray square and fills the inside inset by the border width, so width
		 * 1 gives a 10x10 colored center.
		 */
		private Color m_Color;
		private int m_BorderWidth;

		BoxIcon(Color color, int borderWidth) {
			m_Color = color;
			m_BorderWidth = borderWidth;
		}

		public int getIconWidth() {
			return 12;
		}

		public int getIconHeight() {
			return 12;
		}

		/**
		 * Only stores the color; it shows on the icon's next paint.
		 */
		public void setColor(Color icolor) {
			m_Color = icolor;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color oldColor = m_Color;

			g.setColor(Color.DARK_GRAY);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(m_Color);
			g.fillRect(x + m_BorderWidth, y + m_BorderWidth, getIconWidth()
					- 2 * m_BorderWidth, getIconHeight() - 2 * m_BorderWidth);
		}
	}

	// ---- Listeners ---- //

	private class ColorButtonAction extends AbstractAction {
		JPanel m_ParentPanel = null;
		BoxIcon m_Icon = null;

		public ColorButtonAction() {
		}

		public ColorButtonAction(JPanel panel, BoxIcon icon) {
			m_ParentPanel = panel;
			m_Icon = icon;
		}

		public void actionPerformed(ActionEvent ae) {
			// A null result from the chooser leaves the overlay, icon and snapshot unchanged.
			Color col = new QuickColorChooser(null, m_ParentPanel, new Color(
					m_Overlay.getColor()), false).getColor();
			if (col != null) {
				// Packs the color as 0xRRGGBB without alpha, e.g. (255, 128, 0) becomes 0xFF8000.
				int rgb = (col.getRed() & 0xFF) << 16
						| (col.getGreen() & 0xFF) << 8 | col.getBlue() & 0xFF;
				// overlayBeforeMods refers to m_Overlay itself, not a copy, so m_Overlay must be
				// updated only after updateSelectedOverlay; otherwise both arguments would carry
				// the new color.
				Overlay overlayBeforeMods = m_Overlay;
				Overlay ol = new Overlay(m_Overlay);
				ol.setColor(rgb);

				updateSelectedOverlay(overlayBeforeMods, ol);
				m_Icon.setColor(col);
				/** Update the gui element */
				m_Overlay.setColor(rgb);
				m_ElementValues.setColor(col);
			}
		}
	}

	/**
	 * One class serves both sliders, told apart by the event source. It fires on every value
	 * change, including during a drag and on setValue calls from setElementValues.
	 */
	private class SliderAction implements ChangeListener {
		JLabel m_Label = null;
		JSlider m_Slider = null;

		public SliderAction() {
		}

		public SliderAction(JLabel label, JSlider slider) {
			m_Label = label;
			m_Slider = slider;
		}

		public void stateChanged(ChangeEvent e) {
			Overlay overlayBeforeMods = m_Overlay;
			Overlay overlay = new Overlay(m_Overlay);
			int thresh;

			if (e.getSource() == m_TransparencySlider) {
				// The slider value in percent is stored on the overlay as a fraction, e.g. 40
				// becomes 0.4, while the snapshot keeps the percent 40.
				double transparency = m_Slider.getValue();
				m_Label.setText(String.valueOf((int) transparency) + " %");
				overlay.setTransparency(transparency / 100);
				updateSelectedOverlay(overlayBeforeMods, overlay);

				m_Overlay.setTransparency(overlay.getTransparency());
				m_ElementValues.setTransparency(transparency);
			} else if (e.getSource() == m_ThresholdSlider) {
				thresh = m_Slider.getValue();

				m_Label.setText(String.valueOf(thresh));
				overlay.setThreshold(thresh);

				updateSelectedOverlay(overlayBeforeMods, overlay);
				m_Overlay.setThreshold(overlay.getThreshold());
				m_ElementValues.setThreshold(thresh);
			}
		}
	}

	/**
	 * Toggles bits with XOR against m_Overlay's current mask, not from the checkbox state, so the
	 * checkboxes and the mask stay in step only while they started equal. For example, mask 3 with
	 * 3D clicked gives 3 ^ 2 = 1.
	 */
	private class ChkBoxAction extends AbstractAction {
		public ChkBoxAction() {
		}

		public void actionPerformed(ActionEvent ae) {

			Overlay overlayBeforeMods;
			Overlay overlay = null;

			if (m_Overlay == null)
				return;

			overlayBeforeMods = m_Overlay;
			overlay = new Overlay(m_Overlay);

			if (ae.getSource() == m_ChkBox3D) {
				overlay.setEnabled(m_Overlay.getEnabled() ^ FLAG3D);
				updateSelectedOverlay(overlayBeforeMods, overlay);
				m_Overlay.setEnabled(overlay.getEnabled());
				m_ElementValues.set3D((m_Overlay.getEnabled() & FLAG3D) == FLAG3D);

				/**
				 * Type 1 overlays also refresh the renderer's overlay switches
				 * and view operations
				 */
				if (m_Overlay.getType() == 1) {
					// For type 1 the renderer's overlay switches and view operations are refreshed
					// as well; this path calls m_RendererPanel without the null check that
					// updateSelectedOverlay makes.
					m_RendererPanel
							.updateOverlaySwitches(m_Overlay,
									(m_Overlay.getEnabled() & FLAG3D) == FLAG3D,
									true);
					m_RendererPanel.updateViewOperations();
				}
			} else if (ae.getSource() == m_ChkBox2D) {
				overlay.setEnabled(m_Overlay.getEnabled() ^ FLAG2D);
				updateSelectedOverlay(overlayBeforeMods, overlay);
				m_Overlay.setEnabled(overlay.getEnabled());
				m_ElementValues.set2D((m_Overlay.getEnabled() & FLAG2D) == FLAG2D);

				/** Notify that the profiles have changed */
				m_ActionController.profaceProfilesChanged(false);

			} else if (ae.getSource() == m_ChkBoxOutline) {
				// The outline type comes from the checkbox selection itself: selected gives type
				// 3, cleared gives 0.
				if (m_ChkBoxOutline.isSelected()) {
					overlay.setType(3);
					m_ElementValues.setType(3);
				} else {
					overlay.setType(0);
					m_ElementValues.setType(0);
				}

				updateSelectedOverlay(overlayBeforeMods, overlay);
				m_Overlay.setType(overlay.getType());
			}
		}
	}

	private class TextFieldAction extends AbstractAction {
		public TextFieldAction() {
		}

		public void actionPerformed(ActionEvent ae) {
			// Enter commits the same way focusLost does: attribute, label, snapshot, then proxy. A
			// proxy failure is ignored, so the local text still shows the edit.
			m_CImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, m_CommentField.getText());
			m_CommentField.setVisible(false);
			m_CommentRead.setText(m_CommentField.getText());
			m_CommentRead.setVisible(true);
			m_ElementValues.setComment(m_CommentField.getText());
			try {
				m_ImagingProxy.updateImage(m_CImage);
			} catch (Exception e) {
			}
		}
	}

	// ---- Public methods ---- //

	public Overlay getOverlay() {
		return m_Overlay;
	}

	public OverlayListElementValues getElementValues() {
		return m_ElementValues;
	}

	/**
	 * Branches on the current snapshot's type, not the incoming one. Type 1 restores the 2D flag,
	 * comment and offset; other types restore the outline type and threshold. Type 1 needs the
	 * comment widgets, which exist only when the row was built with an image.
	 */
	public void setElementValues(OverlayListElementValues values) {
		int enable = 0;
		if (m_ElementValues.getType() == 1) {
			m_ElementValues.setElementValues(values.get3D(), values.get2D(),
					values.getColor(), values.getType(),
					values.getTransparency(), values.getComment(),
					values.getOverlay());
			m_ChkBox2D.setSelected(m_ElementValues.get2D());
			m_CommentField.setVisible(false);
			m_CommentRead.setText(m_ElementValues.getComment());
			m_CommentRead.setVisible(true);
			updateOverlayOffset(values.getOverlay());
			// Only the type 1 branch can contribute the 2D bit, so for other types the rebuilt
			// mask holds at most FLAG3D.
			enable |= m_ElementValues.get2D() ? FLAG2D : 0;
		} else {
			m_ElementValues.setElementValues(values.get3D(), values.get2D(),
					values.getColor(), values.getType(),
					values.getThreshold(), values.getTransparency());
			m_ChkBoxOutline.setSelected(m_ElementValues.getType() == 3);
			// setValue fires SliderAction when the value changes, which sends an overlay update
			// before the overlay fields below are assigned.
			m_ThresholdSlider.setValue(m_ElementValues.getThreshold());
			m_Overlay.setType(m_ElementValues.getType());
			m_Overlay.setThreshold(m_ElementValues.getThreshold());
		}

		m_ChkBox3D.setSelected(m_ElementValues.get3D());
		enable |= m_ElementValues.get3D() ? FLAG3D : 0;
		// The snapshot keeps transparency in percent, so 40 sets the slider to 40 and the overlay
		// to 0.4 just below.
		m_TransparencySlider.setValue((int) m_ElementValues.getTransparency());
		m_Icon.setColor(m_ElementValues.getColor());

		m_Overlay.setEnabled(enable);
		m_Overlay.setTransparency(m_ElementValues.getTransparency()/100.0);
		int rgb = (m_ElementValues.getColor().getRed() & 0xFF) << 16 | 
				  (m_ElementValues.getColor().getGreen() & 0xFF) << 8 | 
				  m_ElementValues.getColor().getBlue() & 0xFF;
		m_Overlay.setColor(rgb);
	}

	/**
	 * Copies only position and rotation into m_Overlay, leaving color, threshold and flags as they
	 * are, and stores the given overlay reference in the snapshot.
	 */
	public void updateOverlayOffset(Overlay overlay) {
		m_Overlay.setX(overlay.getX());
		m_Overlay.setY(overlay.getY());
		m_Overlay.setZ(overlay.getZ());
		m_Overlay.setRotX(overlay.getRotX());
		m_Overlay.setRotY(overlay.getRotY());
		m_Overlay.setRotZ(overlay.getRotZ());

		m_ElementValues.setOverlay(overlay);
	}

	@Override
	public void focusGained(FocusEvent e) {

	}

	@Override
	public void focusLost(FocusEvent e) {
		m_CImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, m_CommentField.getText());
		m_CommentField.setVisible(false);
		m_CommentRead.setText(m_CommentField.getText());
		m_CommentRead.setVisible(true);
		m_ElementValues.setComment(m_CommentField.getText());
		try {
			m_ImagingProxy.updateImage(m_CImage);
		} catch (Exception e1) {
		}
	}

}
