package sytavio.auxs;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Die Klasse BetterBoxLayout bietet eine verbesserte Box
 *   - BoxLayout& Filler
 *   
 *   Die klasse implementiert einen flexiblen BoxLayout.
 *   Die Eigenart dieses Produktes:
 *   Standard BoxDesigner verteilt Komponenten weitgehend entsprechend ihren maximalen Breite&Hšhe
 *   Das bedeutet: benštigte Breite wird kaum berŸcksichtigst
 *   Bei diesem BoxDesigner geschieht das Gegeteil:
 *   3 benštigte Breite( minimum,prefered,maximum) werden benutzt um die Breitenverteilung der Box zu definieren
 *   
 * Dokumentation der Layout-Implementierung:
 * 
 * Es erfolgt die Berechnung von verschiedenen Richtungen:
 * calculateSizes - summiert die bestehende Mindest-,
 * Maximal- und Einstellgršše für das Layout  
 * In der Implementierung werden 2 Richtungen berŸcksichtigt X_AXIS-BasedLayout und 
 * Y_AXIS-BasedLayut
 * Diese unterscheiden sich in enier Vertauschugn der X and Y Achse
 * 
 * 
 * Breitenverteilung
 * Erzeugt Komponenten werden in horizontaler Richtung platziert
 * und bestimmen welcher Gršše sei zugeteilt werden kann
 * die Breite, welche dem Fenster zur VerfŸgen steht wird dabei berŸcksichtigt
 * Jede Breite, welcher ein Panel nutzen kann, hat 3 Breiten-bestandteile
 * Setting-, Minimal und Maximalbreite
 * Die Predefinierte Breite wird mit einer Setting-breite multiplikativ verknŸpft
 * Die maximal zular Breite mit den Maximalle Breite
 * Und es gilt Minimalbreite
 * die Funktionen scaleUp und scaleDown fŸhren diese Operation aus
 * die Funktionen fillWidth verteilen leere Komponenten auf das ganze Fenster
 *   
 * 
 * Das Layout bewirkt, das die Hšhe der Komponeneten besteht in
 *    - bevorzugte Gršše
 *    - Container Gršße
 *    - aktuelle Gršße
 *  Die Komponenten-Hšhe kann im Verhltnis zu den dem Container und der Komponenten-Gršße ausgeglichen werden
 */

public class BetterBoxLayout implements LayoutManager2 {
	/**
	 * Horizontale Richtung der Box
	 */
	public final static int X_AXIS = 1;
	/**
	 * Vertical Richtung der Box
	 */
	public final static int Y_AXIS = 2;

	/**
	 * Komponente niestens in der minimalen Gre dargestellt
	 */
	public final static int MINIMUM_HEIGHT = 4;
	
	public final static int MINIMUM_WIDTH = MINIMUM_HEIGHT;

	/**
	 * Komponenten werden in der bevorzugten Gre positioniert
	 */
	public final static int PREFERRED_HEIGHT = 8;
	
	public final static int PREFERRED_WIDTH = PREFERRED_HEIGHT;

	/**
	 * Komponeten werden in maximaler Gre positioniert
	 */
	public final static int MAXIMUM_HEIGHT = 16;
	
	public final static int MAXIMUM_WIDTH = MAXIMUM_HEIGHT;

	/**
	 * Komponenten werden entsprechend dem Container positioniert
	 */
	public final static int CONTAINER_HEIGHT = 32;
	
	public final static int CONTAINER_WIDTH = CONTAINER_HEIGHT;

	/**
	 * Flag, Hšhe begrenzt sich zur aktuelle Hšhe
	 */
	public final static int CLIPPED_HEIGHT = 64;
	
	public final static int CLIPPED_WIDTH = CLIPPED_HEIGHT;

	/**
	 * Unsichtbare Komponenten werden ignoriert
	 */
	public final static int IGNORE_HIDDEN = 128;

	/**
	 * Flags Standard-Gršse = bevorzugte Gršße
	 */
	private int m_Flags = X_AXIS | PREFERRED_HEIGHT | CLIPPED_HEIGHT;

	/**
	 * Never read in this class.
	 */
	private boolean m_MaximizeNonAxis = true;

	/**
	 * Debugger flag
	 */
	public boolean debug = false;

	/**
	 * Minimale,maximale,bevorzugte Gršße fŸr das Layout
	 */
	private Dimension m_MinSize, m_MaxSize, m_PreferredSize;

	/**
	 * Aktueller Container
	 */
	private Container m_Container;

	/**
	 *Komponenten und Aktion ršumlich abgrenzen
	 *einsetzbare asymetrische Pufferkomponente
	 *z.B. fŸr r eine Sensbel buttonansicht, statuszeile
	 */
	static class Filler extends JComponent {
	} /* Filler */

	/**
	 * Row box: preferred height per component, clipped to the container height; transparent so the
	 * parent background shows.
	 */
	public static JPanel createHorizontalBox() {
		JPanel box = new JPanel(new BetterBoxLayout(X_AXIS | PREFERRED_HEIGHT
				| CLIPPED_HEIGHT));
		box.setOpaque(false);
		return box;
	}

	/**
	 * Column box: the same rules with the axes swapped.
	 */
	public static JPanel createVerticalBox() {
		JPanel box = new JPanel(new BetterBoxLayout(Y_AXIS | PREFERRED_WIDTH
				| CLIPPED_WIDTH));
		box.setOpaque(false);
		return box;
	}

	// --------------------------------------------------------------------------
	// Add Layout component without string identification
	@Override
	public void addLayoutComponent(String string, Component comp) {
	}

	// --------------------------------------------------------------------------
	// Remove Layout component without string identification
	@Override
	public void removeLayoutComponent(Component comp) {
	}

	// --------------------------------------------------------------------------
	// Add Layout component with constraints, which are not used
	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
	}

	// --------------------------------------------------------------------------
	// Sizes are calculated anew on each query, so nothing is cached to drop
	@Override
	public void invalidateLayout(Container container) {
	}

	// --------------------------------------------------------------------------
	// The container's own alignment stays centred, as without a LayoutManager2
	@Override
	public float getLayoutAlignmentX(Container container) {
		return Component.CENTER_ALIGNMENT;
	}

	@Override
	public float getLayoutAlignmentY(Container container) {
		return Component.CENTER_ALIGNMENT;
	}

	// --------------------------------------------------------------------------
	// Ermittelt Maximum, Minimum und bevorzugte Hšhe
	private void calculateSizes(Container container) {
		// Results are cached in fields and read by the size queries and by layoutContainer.
		int n = container.getComponentCount();
		m_MinSize = new Dimension(0, 0);
		m_MaxSize = new Dimension(0, 0);
		m_PreferredSize = new Dimension(0, 0);
		for (int i = 0; i < n; i++) {
			Component c = container.getComponent(i);

			// Request sizes of components
			if ((m_Flags & IGNORE_HIDDEN) == 0 || c.isVisible()) {
				// Along the axis sizes add up; across it the largest wins. A sum that overflows
				// goes negative and setWidth turns it into Integer.MAX_VALUE.
				Dimension s = c.getMinimumSize();
				// maximum of vertical sizes
				setHeight(m_MinSize, Math.max(getHeight(s),
						getHeight(m_MinSize)));
				// sum-up horizontal sizes
				setWidth(m_MinSize, getWidth(s) + getWidth(m_MinSize));

				s = c.getMaximumSize();
				// maximum of vertical sizes
				setHeight(m_MaxSize, Math.max(getHeight(s),
						getHeight(m_MaxSize)));
				// sum-up horizontal sizes
				setWidth(m_MaxSize, getWidth(s) + getWidth(m_MaxSize));

				// The cross-axis preferred size goes through getCompReqHeight using the
				// component's own size, so flags like MAXIMUM_HEIGHT apply here too.
				s = getPreferredSize(c);
				// maximum of vertical sizes
				setHeight(m_PreferredSize, Math.max(
						getCompReqHeight(c, s), getHeight(m_PreferredSize)));
				// sum-up horizontal sizes
				setWidth(m_PreferredSize, getWidth(s)
						+ getWidth(m_PreferredSize));
                                
				if (debug)
					System.out.println("prefs=" + c.getPreferredSize()
							+ " max= " + c.getMaximumSize());
			} /* endif */
		} /* endfor */
	} /* calculateSizes */

	private Dimension getRequestedSize(Container container) {
		Insets insets = container.getInsets();

		Dimension reqSize;
		reqSize = new Dimension(container.getWidth()
				- (insets.left + insets.right), container.getHeight()
				- (insets.top + insets.bottom));
		return reqSize;
	} /* GetRequest */

	// --------------------------------------------------------------------------
	@Override
	public Dimension preferredLayoutSize(Container container) {
		checkContainer(container);
		calculateSizes(container);
		Insets insets = container.getInsets();
		return new Dimension(m_PreferredSize.width + insets.left
				+ insets.right, m_PreferredSize.height + insets.top
				+ insets.bottom);
	} /* PreferredLayout */

	// --------------------------------------------------------------------------
	@Override
	public Dimension minimumLayoutSize(Container container) {
		checkContainer(container);
		calculateSizes(container);
		Insets insets = container.getInsets();
		return new Dimension(m_MinSize.width + insets.left + insets.right,
				m_MinSize.height + insets.top + insets.bottom);
	} /* minimumLayourSize */

	// --------------------------------------------------------------------------
	@Override
	public Dimension maximumLayoutSize(Container container) {
		checkContainer(container);
		calculateSizes(container);
		Insets insets = container.getInsets();
		int mw = m_MaxSize.width + insets.left + insets.right;
		// Insets can push a near-MAX_VALUE size past the int range; in that case the bare size is
		// returned without insets.
		if (mw < 0)
			mw = m_MaxSize.width;
		int mh = m_MaxSize.height + insets.top + insets.bottom;
		if (mh < 0)
			mh = m_MaxSize.height;
		return new Dimension(mw, mh);
	} /* maximumLayoutSize */

	// --------------------------------------------------------------------------
	// returns the X or Y coordinate of a position
	private int getX(Point p) {
		// The accessors below map "X/width" to the layout axis and "Y/height" to the cross axis,
		// so the algorithm is written once for both orientations.
		if ((m_Flags & X_AXIS) != 0)
			return p.x;
		else if ((m_Flags & Y_AXIS) != 0)
			return p.y;
		else
			return 0;
	}

	// --------------------------------------------------------------------------
	// Sets the X or Y coordinate of a position
	private void setX(Point p, int v) {
		if ((m_Flags & X_AXIS) != 0)
			p.x = v;
		if ((m_Flags & Y_AXIS) != 0)
			p.y = v;
	}

	// --------------------------------------------------------------------------
	// Gets the Y or X coordinate of a position
	private int getY(Point p) {
		if ((m_Flags & X_AXIS) != 0)
			return p.y;
		else if ((m_Flags & Y_AXIS) != 0)
			return p.x;
		else
			return 0;
	}

	// --------------------------------------------------------------------------
	// Sets the Y or X coordinate of a position
	private void setY(Point p, int v) {
		if ((m_Flags & X_AXIS) != 0)
			p.y = v;
		if ((m_Flags & Y_AXIS) != 0)
			p.x = v;
	}

	// --------------------------------------------------------------------------
	// gets the Width or Height of a Dimension
	private int getWidth(Dimension d) {
		if (d == null)
			return 0;
		if ((m_Flags & X_AXIS) != 0)
			return d.width;
		else if ((m_Flags & Y_AXIS) != 0)
			return d.height;
		else
			return 0;
	}

	// --------------------------------------------------------------------------
	// gets the Width or Height of a Dimension
	private int getHeight(Dimension d) {
		if ((m_Flags & X_AXIS) != 0)
			return d.height;
		else if ((m_Flags & Y_AXIS) != 0)
			return d.width;
		else
			return 0;
	}

	// --------------------------------------------------------------------------
	// sets the Width or Height of a Dimension
	// sets to MAX_VALUE if x<0
	private void setWidth(Dimension d, int x) {
		// Negative values come only from int overflow of summed sizes; they are clamped to
		// Integer.MAX_VALUE.
		if (x < 0)
			x = Integer.MAX_VALUE;
		if ((m_Flags & X_AXIS) != 0)
			d.width = x;
		if ((m_Flags & Y_AXIS) != 0)
			d.height = x;
	}

	// --------------------------------------------------------------------------
	// sets the Height or Height of a Dimension
	// sets to MAX_VALUE if x<0
	private void setHeight(Dimension d, int x) {
		if (x < 0)
			x = Integer.MAX_VALUE;
		if ((m_Flags & X_AXIS) != 0)
			d.height = x;
		if ((m_Flags & Y_AXIS) != 0)
			d.width = x;
	}

	// --------------------------------------------------------------------------
	// get AlignmentX or Y of a component
	// ======= Ermittlung der Ausrichtung in x oder y
	public double getAlignmentY(Component c) {
		if ((m_Flags & X_AXIS) != 0)
			return c.getAlignmentY();
		else if ((m_Flags & Y_AXIS) != 0)
			return c.getAlignmentX();
		else
			return 0.0;
	}

	// --------------------------------------------------------------------------
	// iterativelly upscales the sizes of all components
	// if if fits into max
	// respect: fitted sizes, max size, ignored comps
	private void scaleUp(boolean[] ignore, int[] sizes, int[] maxs, int targetSize) {
		// Repeats proportional growth until the target is hit or no component can grow. Example:
		// sizes 50 and 100 with maxes 100 and 300 give scale 2; target 250 lowers it to 250/150,
		// about 1.67, giving 83 and 166, and later rounds add the leftover.
		for (;;) {
			// calculate the current total
			// sum up scalable widths
			// find max scalefactor
			int scalable = 0;
			int size = 0;
			double scale = Double.MAX_VALUE;
			for (int i = 0; i < sizes.length; i++) {
				if (!ignore[i]) {
					size += sizes[i];
					if (sizes[i] < maxs[i]) {
						scalable += sizes[i];
						scale = Math.min(scale, ((double)maxs[i])
								/ sizes[i]);
					}
				}
			}
			if (scalable == 0)
				return;
			// de-scale if we're too big now
			if (scalable * scale + (size - scalable) > targetSize) {
				scale = ((double)(targetSize - (size - scalable)))
						/ scalable;
			}
			// scale up
			int adjustedSize = size;
			for (int i = 0; i < sizes.length; i++) {
				if (!ignore[i]) {
					// scale up filler size
					int os = sizes[i];
					int ns = os;
					if (sizes[i] < maxs[i]) {
						ns = (int) (scale * sizes[i]);
						// Truncation can leave a size unchanged; forcing at least +1 guarantees
						// progress so the loop ends.
						if (os == ns)
							ns = os + 1;
						if (ns > maxs[i])
							ns = maxs[i];
						// Caps each step so the running total never passes targetSize.
						if (ns - os + adjustedSize > targetSize)
							ns = (targetSize - adjustedSize) + os;
						sizes[i] = ns;
					}
					// calculate new total size
					int ds = ns - os;
					adjustedSize += ds;
					// already à target size => done
					if (adjustedSize >= targetSize)
						return;
				}
			}
		}
	}

	// --------------------------------------------------------------------------
	// iterativelly downscales the sizes of all components
	// if necessary
	// respect: fitted sizes, min size, ignored comps
	private void scaleDown(boolean[] ignore, int[] sizes, int[] mins, int targetSize) {
		// Mirror of scaleUp: shrinks toward mins, taking the largest min/size ratio so no
		// component drops below its minimum in one step.
		for (;;) {
			// get the current total
			// sum up scalable
			// find max scalefactor
			int scalable = 0;
			int size = 0;
			double scale = -Double.MAX_VALUE;
			for (int i = 0; i < sizes.length; i++) {
				if (!ignore[i]) {
					size += sizes[i];
					if (sizes[i] > mins[i]) {
						scalable += sizes[i];
						scale = Math.max(scale, ((double)mins[i])
								/ sizes[i]);
					}
				}
			}
			if (scalable == 0)
				return;
			// de-scale if we're too small now
			if (scalable * scale + (size - scalable) < targetSize) {
				scale = ((double)(targetSize - (size - scalable)))
						/ scalable;
			}
			// scale down
			int adjustedSize = size;
			for (int i = 0; i < sizes.length; i++) {
				if (!ignore[i]) {
					// scale down filler size
					int os = sizes[i];
					int ns = os;
					if (sizes[i] > mins[i]) {
						ns = (int) (scale * sizes[i]);
						if (os == ns)
							ns = os - 1;
						if (ns - os + adjustedSize < targetSize)
							ns = (targetSize - adjustedSize) + os;
						if (ns < mins[i])
							ns = mins[i];
						sizes[i] = ns;
					}
					// calculate new total size
					int ds = ns - os;
					adjustedSize += ds;
					// already à target size => done
					if (adjustedSize <= targetSize)
						return;
				}
			}
		}
	}

	// --------------------------------------------------------------------------
	// fills the filler widths
	// fillers must be 0 wide
	// leftover is used
	private void fillWidths(boolean[] ignore, int[] sizes, int fillers, int totalFill) {
		// Only zero-width components (glue) receive space, each an equal share. Example: 100 spare
		// pixels and 3 fillers give 33, 33, 33; the remainder of 1 stays unused. Callers ensure
		// fillers > 0.
		int fill = totalFill / fillers;
		for (int i = 0; i < sizes.length; i++) {
			if (!ignore[i]) {
				if (sizes[i] == 0) {
					sizes[i] = Math.min(fill, totalFill);
					totalFill -= sizes[i];
				}
			}
		}
	}

	// --------------------------------------------------------------------------
	// gets the appropriate height of a component
	// reqSize is the requested size of this container
	private int getCompReqHeight(Component c, Dimension reqSize) {
		int h = 0;
		int minHeight = getHeight(c.getMinimumSize());
		int prefHeight = getHeight(getPreferredSize(c));
		int maxHeight = getHeight(c.getMaximumSize());
		int reqHeight = getHeight(reqSize);

		// Later flags override earlier ones; checkFlags allows only one base mode, and CLIPPED
		// then caps it to the container.
		if ((m_Flags & MINIMUM_HEIGHT) != 0)
			h = minHeight;
		if ((m_Flags & PREFERRED_HEIGHT) != 0)
			h = prefHeight;
		if ((m_Flags & MAXIMUM_HEIGHT) != 0)
			h = maxHeight;
		if ((m_Flags & CONTAINER_HEIGHT) != 0)
			h = reqHeight;
		if ((m_Flags & CLIPPED_HEIGHT) != 0)
			h = Math.min(reqHeight, h);

		// The min/max clamp comes last, so a component is never sized outside its own limits even
		// when clipped.
		h = Math.max(minHeight, h);
		h = Math.min(maxHeight, h);
		return h;
	} /* GetCompReqHigh */

	// --------------------------------------------------------------------------
	// Gets the preferred size of a component and clips this to min and max size
	private Dimension getPreferredSize(Component c) {
		// Copies the preferred size so clamping never alters the component's own Dimension.
		Dimension d = new Dimension(c.getPreferredSize());
		Dimension min = c.getMinimumSize();
		Dimension max = c.getMaximumSize();
		d.width = Math.max(d.width, min.width);
		d.width = Math.min(d.width, max.width);
		d.height = Math.max(d.height, min.height);
		d.height = Math.min(d.height, max.height);
		return d;
	} /* getPrefferedSize */

	// --------------------------------------------------------------------------
	// Called for each layout pass of the container
	// distributes the components in colums
	// Einordnung der Komponenten
	@Override
	public void layoutContainer(Container container) {
		checkContainer(container);
		calculateSizes(container);
		Insets insets = container.getInsets();
		Dimension reqSize = getRequestedSize(container);
		int n = container.getComponentCount();

		// Sizeen evaluieren
		int fillers = 0;
		int[] widths = new int[n];
		int[] mins = new int[n];
		int[] maxs = new int[n];
		boolean[] ignore = new boolean[n];
		double scales[] = new double[n];
		int actualWidth = 0;
		for (int i = 0; i < n; i++) {
			Component c = container.getComponent(i);
			ignore[i] = (((m_Flags & IGNORE_HIDDEN) != 0) && !c.isVisible());
			if (!ignore[i]) {
				mins[i] = getWidth(c.getMinimumSize());
				maxs[i] = getWidth(c.getMaximumSize());
				widths[i] = getWidth(getPreferredSize(c));
				actualWidth += widths[i];
				if (widths[i] == 0)
					++fillers;
			}
		} /* endfor */

		// adjusting x
		Point op = new Point(insets.left, insets.top);
		Point p = new Point(op);
		// Uses m_PreferredSize as computed by calculateSizes at the start of this pass.
		int totalFill = getWidth(reqSize) - getWidth(m_PreferredSize);
		// first case - fillers avaliable
		if (fillers > 0 && totalFill > 0) {
			// widths of fillers determined
			fillWidths(ignore, widths, fillers, totalFill);
		} else {
			// case 2 - total group must be scalled either up or down
			int reqWidth = getWidth(reqSize);
			int prefWidth = getWidth(m_PreferredSize);
			if (debug) {
				System.out.println("reqWidth " + reqWidth);
				System.out.println("prefWidth " + prefWidth);
			}
			if (reqWidth > prefWidth) {
				// b) req > pref => we must scale up (as much as possible)
				int maxWidth = getWidth(m_MaxSize);
				if (debug)
					System.out.println("maxWidth " + maxWidth);
				scaleUp(ignore, widths, maxs, Math.min(reqWidth, maxWidth));
				// center alignment
				if (reqWidth > maxWidth)
					setX(p, getX(op) + ((reqWidth - maxWidth) / 2));
			}
			if (reqWidth < prefWidth) {
				// c) req < pref => we must scale down
				int minWidth = getWidth(m_MinSize);
				if (debug)
					System.out.println("minWidth " + minWidth);
				scaleDown(ignore, widths, mins, Math.max(reqWidth, minWidth));
				if (reqWidth < minWidth)
					setX(p, getX(op) + ((reqWidth - minWidth) / 2));
			}
		}

		for (int i = 0; i < n; i++) {
			if (!ignore[i]) {
				Component c = container.getComponent(i);
				// --- y setting
				int h = getCompReqHeight(c, reqSize);
				// Cross-axis position follows the component alignment: 0 is top/left, 1
				// bottom/right, 0.5 centred in the leftover space.
				setY(p, (int) (getAlignmentY(c) * (getHeight(reqSize) - h)) + getY(op));

				Dimension d = new Dimension();
				setWidth(d, widths[i]);
				setHeight(d, h);
				if (debug)
					System.out.println("POS,SIZE " + p + " " + d
							+ " " + c.getClass().getName());
				resizeComponent(c, p, d);
				// Advances by the size actually applied, which resizeComponent may have clamped,
				// so components never overlap.
				setX(p, getX(p) + getWidth(c.getSize()));
			}
		} /* end for */
	} /* layoutContainer */

	// --------------------------------------------------------------------------
	// resizes a component to a specified position and size
	// checks for applicability of min/max sizes
	private void resizeComponent(Component c, Point p, Dimension d) {
		Dimension min = c.getMinimumSize();
		Dimension max = c.getMaximumSize();
		d = new Dimension(d);
		d.width = Math.max(Math.min(d.width, max.width), min.width);
		d.height = Math.max(Math.min(d.height, max.height), min.height);
		c.setBounds(p.x, p.y, d.width, d.height);
	} /* resizeComponent */

	// --------------------------------------------------------------------------
	// debug function
	private static void dump(Component c) {
		System.out.println(c.getAlignmentX() + " " + c.getAlignmentY());
		System.out.println(c.getMinimumSize().toString());
		System.out.println(c.getPreferredSize().toString());
		System.out.println(c.getMaximumSize().toString());
	} /* dump */

	// --------------------------------------------------------------------------
	// checks if container is the same container previously managed
	// otherwise throws an error
	private void checkContainer(Container container) {
		// One instance keeps per-container cached sizes, so it must not manage a second container.
		if (m_Container!=null && m_Container!=container)
			throw new AWTError("BetterBoxLayout can't be shared");
		m_Container = container;
	} /*checkContainer*/
	
	// --------------------------------------------------------------------------
	// creates a filler, stretchying in X & Y
	private static Filler createFiller(int w, int h) {
		Filler filler = new Filler();
		filler.setMinimumSize(new Dimension(0, 0));
		filler.setPreferredSize(new Dimension(w, h));
		// Minimum zero plus preferred zero lets fillWidths treat it as glue; the huge maximum lets
		// it absorb any space.
		filler.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		return filler;
	} /*createFiller*/

	// --------------------------------------------------------------------------
	// creates a filler, stretchying in X & Y
	public static JComponent createGlue() {
		return createFiller(0, 0);
	} /*createGlue*/
	
	// --------------------------------------------------------------------------
	// creates a filler, stretchying in X
	public static JComponent createHorizontalGlue() {
		return createFiller(0, 0);
	} /*createHorizontalGlue*/

	// --------------------------------------------------------------------------
	// creates a filler, stretchying in Y
	public static JComponent createVerticalGlue() {
		return createFiller(0, 0);
	} /*createVerticalGlue*/

	// --------------------------------------------------------------------------
	// creates a filler, stretchying in Y
	public static JComponent createHorizontalStrut(int w) {
		Filler strut = new Filler();
		strut.setMinimumSize(new Dimension(w, 0));
		strut.setPreferredSize(new Dimension(w, 0));
		// Fixed width along the row; as the width is nonzero it is never treated as glue.
		strut.setMaximumSize(new Dimension(w, Short.MAX_VALUE));
		return strut;
	} /*createHorizontalStrut*/

	// --------------------------------------------------------------------------
	// creates a filler, stretchying in X
	public static JComponent createVerticalStrut(int h) {
		Filler strut = new Filler();
		strut.setMinimumSize(new Dimension(0, h));
		strut.setPreferredSize(new Dimension(0, h));
		strut.setMaximumSize(new Dimension(Short.MAX_VALUE, h));
		return strut;
	} /*createVerticalStrut*/

	// --------------------------------------------------------------------------
	// creates a rigid filler of fixed size
	public static JComponent createRigidArea(int w, int h) {
		Filler strut = new Filler();
		strut.setMinimumSize(new Dimension(w, h));
		strut.setPreferredSize(new Dimension(w, h));
		strut.setMaximumSize(new Dimension(w, h));
		return strut;
	} /*createRigidArea*/

	// --------------------------------------------------------------------------
	// default constructor: X axis, preferred height, clipped to the container
	public BetterBoxLayout() {
	}

	// --------------------------------------------------------------------------
	// constructor for children layout festlegen
	// flags: X_AXIS, Y_AXIS, MINIMUM_HEIGHT, PREFERREDHEIGHT, MAXIMUM_HEIGHT
	// CONTAINER_HEIGHT or one or more of
	// CLIPPED_HEIGH, begrenzt die Hšhe auf die Container-Hšhe
	// IGNORE_HIDDEN, behandelt hidden Komponenten als invisibel
	public BetterBoxLayout(int flags) {
		m_Flags = checkFlags(flags);
	} /* BetterBoxLayout */

	// --------------------------------------------------------------------------
	private int checkFlags(int flags) {
		// 1 axis?
		if ((flags & X_AXIS) != 0 && (flags & Y_AXIS) != 0)
			throw new IllegalArgumentException();
		// A missing axis defaults to horizontal; both axes at once is rejected.
		if ((flags & X_AXIS) == 0 && (flags & Y_AXIS) == 0)
			flags |= X_AXIS;
		// 1 und nur 1 hight?
		int c = 0;
		if ((flags & MINIMUM_HEIGHT) != 0)
			++c;
		if ((flags & MAXIMUM_HEIGHT) != 0)
			++c;
		if ((flags & PREFERRED_HEIGHT) != 0)
			++c;
		if ((flags & CONTAINER_HEIGHT) != 0)
			++c;
		// Zero base modes default to preferred; more than one is ambiguous and rejected.
		if (c == 0)
			flags |= PREFERRED_HEIGHT;
		if (c > 1)
			throw new IllegalArgumentException();
		return flags;
	} /*checkFlags*/

	// --------------------------------------------------------------------------
	public static void test() {
		test1();
		test2();
	} /* test */

	// --------------------------------------------------------------------------
	public static void test1() {
		JFrame f = new JFrame("Test1 BetterBoxLayout");
		JPanel p = new JPanel(new BetterBoxLayout());
		f.getContentPane().add(p);
		JButton b1 = new JButton("Button 1");
		JButton b2 = new JButton("Button 2");
		JButton b3 = new JButton("Button 3");
		JButton b4 = new JButton("Button 4");
		p.add(b1);
		p.add(b2);
		p.add(b3);
		p.add(b4);
		// Hidden b2 still takes space because IGNORE_HIDDEN is not set.
		b2.setVisible(false);
		b1.setMinimumSize(new Dimension(75, 25));
		b1.setMaximumSize(new Dimension(100, 50));
		b2.setMinimumSize(new Dimension(50, 25));
		b2.setMaximumSize(new Dimension(300, 50));
		b3.setMinimumSize(new Dimension(50, 25));
		b3.setMaximumSize(new Dimension(200, 50));
		b4.setMinimumSize(new Dimension(50, 25));
		b4.setMaximumSize(new Dimension(250, 50));
		b1.setAlignmentY(0.0f);
		b2.setAlignmentY(0.5f);
		b3.setAlignmentY(1.0f);
		b4.setAlignmentY(0.25f);
		f.pack();
		f.setLocation(100, 200);
		f.setVisible(true);
	} /* test */

	// --------------------------------------------------------------------------
	public static void test2() {
		JFrame f = new JFrame("Test2 BetterBoxLayout");
		JPanel p = new JPanel(new BetterBoxLayout());
		f.getContentPane().add(p);

		JButton b1 = new JButton("Button 1");
		JButton b2 = new JButton("Button 2");
		JButton b3 = new JButton("Button 3");
		JButton b4 = new JButton("Button 4");

		p.add(b1);
		p.add(createHorizontalStrut(20));
		p.add(b2);
		p.add(createGlue());
		p.add(b3);
		p.add(createGlue());
		p.add(b4);

		b1.setMinimumSize(new Dimension(75, 25));
		b1.setMaximumSize(new Dimension(100, 50));
		b2.setMinimumSize(new Dimension(50, 25));
		b2.setMaximumSize(new Dimension(300, 50));
		b3.setMinimumSize(new Dimension(50, 25));
		b3.setMaximumSize(new Dimension(200, 50));
		b4.setMinimumSize(new Dimension(50, 25));
		b4.setMaximumSize(new Dimension(250, 200));

		b1.setPreferredSize(new Dimension(100, 50));
		b2.setPreferredSize(new Dimension(100, 50));
		b3.setPreferredSize(new Dimension(100, 50));
		b4.setPreferredSize(new Dimension(100, 50));

		f.pack();
		f.setLocation(100, 100);
		f.setVisible(true);
	} /* test2 */
}
