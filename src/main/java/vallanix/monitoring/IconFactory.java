/*
 * Builds the Swing images a monitoring view needs to show devices placed in rooms. These are room
 * outlines, device icons chosen by device-type code and numeric status, colored status circles and
 * triangles, custom drag cursors and a legend panel. A device icon is loaded from a resource whose
 * file name getIconName derives, or drawn directly onto a BufferedImage; LARGE_MODERN icons are
 * composed by overlaying a status light on a base image. Room sizes and default device positions
 * are computed from the icon size of the chosen IconType plus m_Margin, so callers should pass the
 * same IconType to the sizing, icon and location methods. Room icons, large icons, cursors and the
 * color palette are kept in static fields, built on first use and shared by every caller.
 */
package vallanix.monitoring;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import vallanix.res.DiagResource;
import vallanix.res.ResResource;

import solmetra.types.CDevice;

/**
 * All members are static and the class is used without instances; its only state is the static
 * caches and cursor fields below.
 */
public class IconFactory {

	/**
	 * Device-type codes, matched against CDevice.getDeviceType in getDeviceIcon and against the
	 * int passed to getIcon, getCursor and createDeviceIcon.
	 */
	public final static int TYPE_PC = 1;
	public final static int TYPE_UNIT = 2;
	public final static int TYPE_XRAY = 3;
	public final static int TYPE_MILL = 4;
	/**
	 * NEXT puts the room and unknown codes right after the last device code: with TYPE_MILL at 4,
	 * vertical room is 5, horizontal room 6 and unknown 7, so a new device type must stay below
	 * NEXT.
	 */
	private final static int NEXT = TYPE_MILL + 1;
	public final static int TYPE_ROOM_VERTICAL = NEXT;
	public final static int TYPE_ROOM_HORIZONTAL = NEXT + 1;
	public final static int TYPE_UNKNOWN = NEXT + 2;

	/**
	 * Orientations: vertical rooms stack icons top to bottom, horizontal ones left to right, and
	 * the _EXT variants size the room for three icons instead of two.
	 */
	public final static int ORIENTATION_VERTICAL = 0;
	public final static int ORIENTATION_HORIZONTAL = 1;
	public final static int ORIENTATION_VERTICAL_EXT = 2;
	public final static int ORIENTATION_HORIZONTAL_EXT = 3;

	/**
	 * Slot indices read by getDeviceLocation: 1 is the first slot, 2 (shared by unit, x-ray and
	 * mill) the second, 3 the third; any other value lands in the first slot.
	 */
	public final static int POSITION_PC = 1;
	public final static int POSITION_UNIT = 2;
	public final static int POSITION_XRAY = 2;
	public final static int POSITION_MILL = 2;
	public final static int POSITION_SECOND_PC = 3;

	/**
	 * Status colors returned by getColor; OK and user share green, so painted icons cannot tell
	 * those two statuses apart.
	 */
	public final static Color COLOR_DEAD = Color.DARK_GRAY;
	public final static Color COLOR_OK = Color.GREEN;
	public final static Color COLOR_USER = Color.GREEN;
	public final static Color COLOR_PATIENT = Color.YELLOW;
	public final static Color COLOR_ERROR = Color.RED;
	public final static Color COLOR_TRIGGERED = Color.ORANGE;
	public final static Color COLOR_LINE = Color.BLACK;
	public final static Color COLOR_FIRMWARE_UPGRADE = Color.BLUE;
	public final static Color COLOR_UNKNOWN = Color.LIGHT_GRAY;
	public final static Color COLOR_SELECTED = Color.RED;

	/**
	 * Pixel gap between a room outline and its icons, added on both sides by
	 * getRoomWidth/getRoomHeight and used as offset in getDeviceLocation and drawLargeModernIcon.
	 */
	private static int m_Margin = 4;

	/**
	 * Nominal cursor shape size; the shapes are drawn at this size even when getBestCursorSize
	 * returns a larger image, leaving the rest transparent.
	 */
	private static int m_CursorIconSize = 16;

	/**
	 * Cursors are created once by their getters and then returned from these fields.
	 */
	private static Cursor m_RoomCursorVertical = null;
	private static Cursor m_RoomCursorHorizontal = null;
	private static Cursor m_PCCursor = null;
	private static Cursor m_XrayCursor = null;
	private static Cursor m_MillCursor = null;
	private static Cursor m_UnitCursor = null;

	/**
	 * Icon families: SMALL_ICON uses the older resource images, SMALL_PAINTED is drawn in code or
	 * falls to the modern lookup, SMALL_MODERN_* load modern resources and LARGE_MODERN is
	 * composed and cached.
	 */
	public static enum IconType {
		SMALL_ICON,
		SMALL_PAINTED,
		SMALL_MODERN_LIGHT,
		SMALL_MODERN_DEVICE,
		LARGE_MODERN
	}
	
	/**
	 * Key for the icon caches; the constructor that is not used leaves its fields at -1, and
	 * equals compares all four fields, so a room key and a device key never match unless every
	 * field coincides.
	 */
	static class CacheKey
	{
		IconType m_type = null;
		int m_orientation = -1;
		int m_status = -1;
		int m_devType = -1;
		
		public CacheKey(IconType type, int orientation)
		{
			m_type = type;
			m_orientation = orientation;
		}
		
		public CacheKey(IconType type, int devType, int status)
		{
			m_type = type;
			m_devType = devType;
			m_status = status;
		}
		

		@Override
		public boolean equals(Object o) {
			if ( o instanceof CacheKey )
			{
				CacheKey oKey = (CacheKey)o;
				if ( oKey.m_orientation == m_orientation && oKey.m_type == m_type && oKey.m_devType == m_devType && oKey.m_status == m_status)
					return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// IconType is not part of the hash, so keys differing only by type share a bucket and
			// are told apart by equals; for example a room key for orientation 1 hashes to
			// 1*(-1)*(-1) = 1 and a device key for type 1, status 4 hashes to (-1)*1*4 = -4.
			return m_orientation * m_devType * m_status;
		}
		
		
		
	}

	/**
	 * Room outlines are keyed by (type, orientation), large device icons by (type, device type,
	 * status); entries are never removed, so each cache grows only with the distinct keys
	 * requested.
	 */
	private static Hashtable<CacheKey, ImageIcon> m_roomIconCache = new Hashtable<CacheKey, ImageIcon>();
	private static Hashtable<CacheKey, ImageIcon> m_selectedRoomIconCache =new Hashtable<CacheKey, ImageIcon>();
	private static Hashtable<CacheKey, ImageIcon> m_largeIconCache =new Hashtable<CacheKey, ImageIcon>();
	// * random colors used in settings transfer
	private static Color[] m_RandomColors = null;
	/**
	 * Palette size, also the modulus getRandomColor wraps indices by.
	 */
	private static int NUMBER_COLORS = 10;

	/**
	 * Get minimal room width for orientation and given margin
	 * 
	 * @param iOrientation
	 * 
	 * @return
	 */
	public static int getRoomWidth(int iOrientation, IconType type) {
		// For SMALL_ICON (16 px) with m_Margin 4: horizontal gives 2*16+1+8 = 41, horizontal ext
		// 3*16+1+8 = 57, and any other orientation 16+8 = 24; the +1 is the one-pixel gap
		// getDeviceLocation leaves between icons.
		switch (iOrientation) {
		case IconFactory.ORIENTATION_HORIZONTAL:
			return (2 * getIconWidth(type)) + 1 + (2 * m_Margin);
		case IconFactory.ORIENTATION_HORIZONTAL_EXT:
			return (3 * getIconWidth(type)) + 1 + (2 * m_Margin);
		default:
			return (getIconWidth(type)) + (2 * m_Margin);
		}
	}

	/**
	 * Get minimal room height for orientation and given margin
	 * 
	 * @param iOrientation
	 * @return
	 */
	public static int getRoomHeight(int iOrientation, IconType type) {
		// Mirrors getRoomWidth on the vertical axis: for SMALL_ICON a vertical room is 41 high,
		// vertical ext 57, and every other orientation 24.
		switch (iOrientation) {
		case IconFactory.ORIENTATION_VERTICAL:
			return (2 * getIconHeight(type)) + 1 + (2 * m_Margin);
		case IconFactory.ORIENTATION_VERTICAL_EXT:
			return (3 * getIconHeight(type)) + 1 + (2 * m_Margin);
		default:
			return (getIconHeight(type)) + (2 * m_Margin);
		}
	}

	/**
	 * Create room icon.
	 * 
	 * @param orientation
	 * @return
	 */
	public static ImageIcon createRoomIcon(int orientation, IconType type) {
		// A new CacheKey is built per call and matched by equals/hashCode, so repeated calls with
		// the same orientation and type return the same ImageIcon.
		CacheKey key = new CacheKey(type, orientation);
		ImageIcon icon = m_roomIconCache.get(key);
		if (icon == null )
		{
			icon = getRoomIcon(orientation, COLOR_LINE, type);
			m_roomIconCache.put(key, icon);
		}
		return icon;
	}

	/**
	 * Create selected room icon.
	 * 
	 * @param orientation
	 * @return
	 */
	public static ImageIcon createSelectedRoomIcon(int orientation, IconType type) {
		// Uses its own cache because CacheKey holds no color; sharing m_roomIconCache would return
		// the black outline for a selected room.
		CacheKey key = new CacheKey(type, orientation);
		ImageIcon icon = m_selectedRoomIconCache.get(key);
		if (icon == null )
		{
			icon = getRoomIcon(orientation, COLOR_SELECTED, type);
			m_selectedRoomIconCache.put(key, icon);
		}
		return icon;
	}

	/**
	 * paint room icon.
	 * 
	 * @param orientation
	 * @param lineColor
	 * @return
	 */
	private static ImageIcon getRoomIcon(int orientation, Color lineColor, IconType type) {
		// Draws a 2-pixel outline centered on a rectangle inset by one pixel, so the stroke covers
		// pixels 0 to 2 along each edge and stays inside the image.
		int width = getRoomWidth(orientation, type);
		int height = getRoomHeight(orientation, type);

		BufferedImage bi = new BufferedImage(width, height,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		Rectangle2D.Double rectout = new Rectangle2D.Double(1, 1, width - 2,
				height - 2);

		// * draw room
		g.setColor(lineColor);
		g.setStroke(new BasicStroke(2));
		g.draw(rectout);

		return new ImageIcon(bi);

	}

	/**
	 * Create icon for device type and status.
	 * 
	 * @param type
	 * @return
	 */

	public static ImageIcon createDeviceIcon(int type, int status, IconType iconType) {
		// Returns null for any type other than the four device codes, whereas getIcon and
		// getDeviceIcon return an empty ImageIcon in that case.
		if (type == TYPE_PC) {

			return createPCIcon(status, iconType);

		} else if (type == TYPE_UNIT) {

			return createUnitIcon(status, iconType);

		} else if (type == TYPE_XRAY) {

			return createXrayIcon(status, iconType);

		} else if (type == TYPE_MILL) {

			return createMillIcon(status, iconType);

		} else {
			return null;
		}

	}

	/**
	 * create PC icon.
	 * 
	 * @param status
	 */
	public static ImageIcon createPCIcon(int status, IconType type) {
		// Only LARGE_MODERN goes through the cache; the other families load the named resource on
		// every call.
		ImageIcon icon = null;
		if ( type != IconType.LARGE_MODERN)
		{
			String name = getIconName(status, TYPE_PC, type);
			icon = ResResource.loadIcon(name);
		}
		else
		{
			CacheKey key = new CacheKey(type, TYPE_PC, status);
			icon = m_largeIconCache.get(key);
			if ( icon == null )
			{
				icon = drawLargeModernIcon(I_BOTTOM_LARGE_MODERN_PC, status, TYPE_PC);
				m_largeIconCache.put(key, icon);
			}
		}
		
		return icon;
	}
	
	/**
	 * Draw icon for large modern icon and status
	 * @param bottomIcon
	 * @param status
	 * @param deviceType
	 * @return
	 */
	private static ImageIcon drawLargeModernIcon(ImageIcon bottomIcon, int status,
			int deviceType) {
		// Copies the base image into an ARGB buffer, then overlays the SMALL_MODERN_LIGHT image
		// for the status at the top-right corner, m_Margin from the top and right edges; for
		// example a 100-pixel base and a 20-pixel light put the light at x = 76, y = 4.
		Image image = bottomIcon.getImage();
		BufferedImage bottomImg = new BufferedImage(image.getWidth(null),
				image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bottomImg.createGraphics();
		g.drawImage(image, 0, 0, null);
		String name = getIconName(status, deviceType, IconType.SMALL_MODERN_LIGHT);
		ImageIcon lightIcon = ResResource.loadIcon(name);
		Image lightImage = lightIcon.getImage();
		int posX = bottomImg.getWidth(null) - lightImage.getWidth(null)
				- m_Margin;
		int posY = m_Margin;
		g.drawImage(lightImage, posX, posY, null);
		g.dispose();
		return new ImageIcon(bottomImg, "device icon");
	}

	/**
	 * Get icon file name
	 * @param status
	 * @param deviceType
	 * @param type
	 * @return
	 */
	private static String getIconName(int status, int deviceType, IconType type) {
		// Only SMALL_ICON uses the older names; every other family, SMALL_PAINTED included, goes
		// to getModernIconName.
		if (type == IconType.SMALL_ICON) {
			return getOldIconName(status, deviceType);
		} else {
			return getModernIconName(status, deviceType, type);
		}
	}

	/**
	 * Get old icon file name
	 * @param status
	 * @param deviceType
	 * @return
	 */
	private static String getOldIconName(int status, int deviceType) {
		// Only PC and unit have tables here; x-ray, mill and other types fall through to the final
		// PC name.
		switch (deviceType) {
		case IconFactory.TYPE_PC:

			// PC status 3 is red, 4 green, 5 yellow; 0 to 2 and any other value give black.
			switch (status) {

			case 0:
				return "i_pc_black.png";

			case 1:
				return "i_pc_black.png";

			case 2:
				return "i_pc_black.png";

			case 3:
				return "i_pc_red.png";

			case 4:
				return "i_pc_green.png";

			case 5:
				return "i_pc_yellow.png";

			default:
				return "i_pc_black.png";
			}

		case IconFactory.TYPE_UNIT:

			// Unit statuses 0 to 7 each have a color (1 black, 2 green, 3 red, 4 and 5 yellow, 6
			// orange, 7 blue); anything else is gray.
			switch (status) {
			case 0:
				return "i_unit_black.png";

			case 1:
				return "i_unit_black.png";

			case 2:
				return "i_unit_green.png";

			case 3:
				return "i_unit_red.png";

			case 4:
				return "i_unit_yellow.png";

			case 5:
				return "i_unit_yellow.png";

			case 6:
				return "i_unit_orange.png";

			case 7:
				return "i_unit_blue.png";

			default:
				return "i_unit_gray.png";
			}

		}
		
		return "i_pc_black.png";
	}

	/**
	 * Get modern icon file name
	 * @param status
	 * @param deviceType
	 * @param type
	 * @return
	 */
	private static String getModernIconName(int status, int deviceType, IconType type) {

		// LARGE_MODERN names are the same base images the I_BOTTOM_LARGE_MODERN_* fields load, and
		// status is ignored because the light is added by drawLargeModernIcon.
		if (type == IconType.LARGE_MODERN) {
			switch (deviceType) {
			case IconFactory.TYPE_PC:

				return "cli_too_pc.png";

			case IconFactory.TYPE_UNIT:

				return "cli_too_unit.png";

			case IconFactory.TYPE_XRAY:

				return "cli_too_xray.png";

			case IconFactory.TYPE_MILL:

				return "cli_too_mill.png";

			}

		} else if ( type == IconType.SMALL_MODERN_DEVICE )
		{
			// Only the PC device image depends on status: 5 picks the yellow-light variant, every
			// other status the green one.
			switch (deviceType) {
			case IconFactory.TYPE_PC:
				
				if ( status == 5 )
					return "cli_34x20_pc_w_light_y.png";
				else
					return "cli_34x20_pc_w_light_g.png";

			case IconFactory.TYPE_UNIT:

				return "cli_34x20_unit_w_light.png";

			case IconFactory.TYPE_XRAY:

				return "cli_34x20_xray_w_light.png";

			case IconFactory.TYPE_MILL:

				return "cli_34x20_mill_w_light.png";

			}
		}
		else if (type == IconType.SMALL_MODERN_LIGHT) {
			// PC lights are square images, the others round; unit alone maps status 7, so x-ray
			// and mill show black for it.
			switch (deviceType) {
			case IconFactory.TYPE_PC:

				switch (status) {

				case 0:
					return "lightsq_black.png";

				case 1:
					return "lightsq_black.png";

				case 2:
					return "lightsq_black.png";

				case 3:
					return "lightsq_red.png";

				case 4:
					return "lightsq_green.png";

				case 5:
					return "lightsq_yellow.png";

				default:
					return "lightsq_black.png";
				}

			case IconFactory.TYPE_UNIT:

				switch (status) {
				case 0:
					return "light_black.png";

				case 1:
					return "light_black.png";

				case 2:
					return "light_green.png";

				case 3:
					return "light_red.png";

				case 4:
					return "light_yellow.png";

				case 5:
					return "light_yellow.png";

				case 6:
					return "light_orange.png";

				case 7:
					return "light_l-blue.png";

				default:
					return "light_black.png";
				}

			case IconFactory.TYPE_XRAY:

				switch (status) {
				case 0:
					return "light_black.png";

				case 1:
					return "light_black.png";

				case 2:
					return "light_green.png";

				case 3:
					return "light_red.png";

				case 4:
					return "light_yellow.png";

				case 5:
					return "light_yellow.png";

				case 6:
					return "light_orange.png";

				default:
					return "light_black.png";
				}

			case IconFactory.TYPE_MILL:

				switch (status) {
				case 0:
					return "light_black.png";

				case 1:
					return "light_black.png";

				case 2:
					return "light_green.png";

				case 3:
					return "light_red.png";

				case 4:
					return "light_yellow.png";

				case 5:
					return "light_yellow.png";

				case 6:
					return "light_orange.png";

				default:
					return "light_black.png";
				}

			}
		}
		// Reached for combinations with no table entry, such as SMALL_PAINTED or a device type
		// outside 1 to 4; the literal name is passed to ResResource.loadIcon.
		return "unknown";
	}

	/**
	 * get icon width
	 * @param type
	 * @return
	 */
	public static int getIconWidth(IconType type) {
		// LARGE_MODERN sizes come from the unit base image, so every large base is laid out as if
		// it had the unit image's size; null or unmatched types get 16.
		if ( type == IconType.LARGE_MODERN )
			return I_BOTTOM_LARGE_MODERN_UNIT.getIconWidth();
		else if ( type == IconType.SMALL_ICON || type == IconType.SMALL_PAINTED )
			return 16;
		else if ( type == IconType.SMALL_MODERN_DEVICE )
			return 34;
		else if ( type == IconType.SMALL_MODERN_LIGHT )
			return 20;

		return 16;
	}

	/**
	 * get icon height
	 * @param type
	 * @return
	 */
	public static int getIconHeight(IconType type) {
		// Same rule as getIconWidth; SMALL_MODERN_DEVICE is 34 by 20 and SMALL_MODERN_LIGHT 20 by
		// 20.
		if ( type == IconType.LARGE_MODERN )
			return I_BOTTOM_LARGE_MODERN_UNIT.getIconHeight();
		else if ( type == IconType.SMALL_ICON || type == IconType.SMALL_PAINTED )
			return 16;
		else if ( type == IconType.SMALL_MODERN_DEVICE )
			return 20;
		else if ( type == IconType.SMALL_MODERN_LIGHT )
			return 20;
		return 16;
	}

	/**
	 * create Xray icon
	 * 
	 * @param status
	 */
	public static ImageIcon createXrayIcon(int status, IconType type) {
		// Painted families get a filled square in the status color with a darker outline; the
		// rectangle is w-1 by h-1 so the outline's right and bottom edges fall inside the image.
		// These are drawn anew on each call.
		if ( type == IconType.SMALL_ICON || type == IconType.SMALL_PAINTED)
		{
			int w = getIconWidth(type);
			int h = getIconHeight(type);

			BufferedImage bi = new BufferedImage(w, h,
					BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = bi.createGraphics();

			Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, w - 1, h - 1);

			Color c = getColor(status);

			g.setColor(c);
			g.fill(rect);

			g.setColor(c.darker());
			g.draw(rect);

			return new ImageIcon(bi);
		}
		else if ( type == IconType.LARGE_MODERN )
		{
			CacheKey key = new CacheKey(type, TYPE_XRAY, status);
			ImageIcon icon = m_largeIconCache.get(key);
			if ( icon == null )
			{
				icon = drawLargeModernIcon(I_BOTTOM_LARGE_MODERN_XRAY, status, TYPE_XRAY);
				m_largeIconCache.put(key, icon);
			}			
			return icon;
		}
		else
		{
			String name = getIconName(status, TYPE_XRAY, type);
			return ResResource.loadIcon(name);			
		}
		

	}
	
	/**
	 * The base images are loaded once during class initialization and read by
	 * getIconWidth/getIconHeight and the LARGE_MODERN branches.
	 */
	private final static ImageIcon I_BOTTOM_LARGE_MODERN_MILL = ResResource
	.loadIcon("cli_too_mill.png");
	
	private final static ImageIcon I_BOTTOM_LARGE_MODERN_XRAY = ResResource
	.loadIcon("cli_too_xray.png");
	
	private final static ImageIcon I_BOTTOM_LARGE_MODERN_UNIT = ResResource
	.loadIcon("cli_too_unit.png");

	private final static ImageIcon I_BOTTOM_LARGE_MODERN_PC = ResResource
	.loadIcon("cli_too_pc.png");
	
	/**
	 * create Mill icon
	 * 
	 * @param status
	 */
	public static ImageIcon createMillIcon(int status, IconType type) {
		// Painted families get a downward triangle with corners (0,0), (7,13) and (13,0), filled
		// in the status color and outlined in black.
		if ( type == IconType.SMALL_ICON || type == IconType.SMALL_PAINTED)
		{
			int w = getIconWidth(type);
			int h = getIconHeight(type);

			BufferedImage bi = new BufferedImage(w, h,
					BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = bi.createGraphics();

			Color c = getColor(status);

			g.setColor(c);

			int x[] = { 0, 7, 13 };
			int y[] = { 0, 13, 0 };

			g.fillPolygon(x, y, 3);

			g.setColor(Color.BLACK);

			g.drawPolygon(x, y, 3);

			return new ImageIcon(bi);
		}
		else if ( type == IconType.LARGE_MODERN )
		{
			CacheKey key = new CacheKey(type, TYPE_MILL, status);
			ImageIcon icon = m_largeIconCache.get(key);
			if ( icon == null )
			{
				icon = drawLargeModernIcon(I_BOTTOM_LARGE_MODERN_MILL, status, TYPE_MILL);
				m_largeIconCache.put(key, icon);
			}			
			return icon;
		}
		else
		{
			String name = getIconName(status, TYPE_MILL, type);
			return ResResource.loadIcon(name);			
		}
	}

	/**
	 * create unit icon
	 * 
	 * @param status
	 */
	public static ImageIcon createUnitIcon(int status, IconType type) {
		// Same split as createPCIcon: resource load per call for small families, cached
		// composition for LARGE_MODERN.
		ImageIcon icon = null;
		if ( type != IconType.LARGE_MODERN )
		{
			
			String name = getIconName(status, TYPE_UNIT, type);
			icon = ResResource.loadIcon(name);
			
		}
		else
		{
			CacheKey key = new CacheKey(type, TYPE_UNIT, status);
			icon = m_largeIconCache.get(key);
			if ( icon == null )
			{
				icon = drawLargeModernIcon(I_BOTTOM_LARGE_MODERN_UNIT, status, TYPE_UNIT);
				m_largeIconCache.put(key, icon);
			}
		}
		
		return icon;
	}

	/**
	 * create Unit Icon in given graphics context
	 * 
	 * @param status
	 * @param g
	 * @param x
	 * @param y
	 */
	public static void paintUnitIcon(int status, Graphics2D g, int x, int y, IconType type) {

		// Draws into the caller's Graphics2D at (x, y) and leaves its antialiasing hint and color
		// changed afterwards.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		int w = getIconWidth(type);
		int h = getIconHeight(type);

		Ellipse2D.Double circle = new Ellipse2D.Double(x, y, w - 1, h - 1);

		Color c = getColor(status);

		g.setColor(c);

		g.fill(circle);

		g.setColor(c.darker());
		g.draw(circle);
	}

	/**
	 * get settings transfer status icon
	 * 
	 * @param transferStatus
	 * @return
	 */
	public static ImageIcon getSettingsTransferIcon(int transferStatus, boolean selected) {
		// -2 maps to light gray and -1 to yellow; the failed and success constants map to red and
		// green, and any other value stays black.
		Color color = Color.BLACK;
		if (transferStatus == -2) {
			color = Color.LIGHT_GRAY;
		} else if (transferStatus == -1) {
			color = Color.YELLOW;
		} else if (transferStatus == UpdatableUnit.SETTING_TRANSFER_FAILED) {
			color = Color.RED;
		} else if (transferStatus == UpdatableUnit.SETTING_TRANSFER_SUCCESS) {
			color = Color.GREEN;
		}

		return getColoredUnitIcon(color, selected);
	}

	/**
	 * get icon for color index
	 * 
	 * @param colorIndex
	 * @return
	 */
	public static ImageIcon getColoredUnitIcon(int colorIndex, boolean selected) {
		// The index is wrapped into the palette by getRandomColor, so any int is accepted.
		Color color = getRandomColor(colorIndex);
		return getColoredUnitIcon(color, selected);
	}

	/**
	 * get unit icon with given color
	 * 
	 * @param c
	 * @return
	 */
	public static ImageIcon getColoredUnitIcon(Color c, boolean selected) {
		// Draws at the 16-pixel SMALL_PAINTED size; the rectangle is cleared to transparent before
		// switching back to SRC_OVER for the antialiased circle.
		int w = getIconWidth(IconType.SMALL_PAINTED);
		int h = getIconHeight(IconType.SMALL_PAINTED);

		BufferedImage bi = new BufferedImage(w, h,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, w - 1, h - 1);
		g.fill(rect);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

		Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, w - 1, h - 1);

		g.setColor(c);
		g.fill(circle);

		// A selected icon gets a 2-pixel black ring inset by one pixel (1,1,w-3,h-3) so the wider
		// stroke stays inside the image; otherwise a 1-pixel outline one shade darker than the
		// fill.
		if (selected) {
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(2));
			circle = new Ellipse2D.Double(1, 1, w - 3, h - 3);
		} else {
			g.setColor(c.darker());
		}
		g.draw(circle);

		return new ImageIcon(bi);
	}

	/**
	 * draw triangle icon
	 * 
	 * @param c
	 * @return
	 */
	public static ImageIcon getTriangleIcon(Color c, boolean selected) {
		// A selected triangle points down like the painted mill icon and is outlined with a
		// 2-pixel stroke; an unselected one points right, corners (0,0), (13,7), (0,14), with a
		// 1-pixel outline.
		int w = getIconWidth(IconType.SMALL_PAINTED);
		int h = getIconHeight(IconType.SMALL_PAINTED);

		BufferedImage bi = new BufferedImage(w, h,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, w - 1, h - 1);
		g.fill(rect);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

		g.setColor(c);
		g.setStroke(new BasicStroke(2));
		if (selected) {
			int x[] = { 0, 7, 13 };
			int y[] = { 0, 13, 0 };
			g.fillPolygon(x, y, 3);
			g.setColor(Color.BLACK);
			g.drawPolygon(x, y, 3);

		} else {
			int x[] = { 0, 13, 0 };
			int y[] = { 0, 7, 14 };
			g.fillPolygon(x, y, 3);
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(1));
			g.drawPolygon(x, y, 3);
		}

		return new ImageIcon(bi);
	}

	/**
	 * Get icon for type
	 * 
	 * @param type
	 * @return
	 */
	public static ImageIcon getIcon(int type, IconType iconType) {
		// Device types get their status-0 icon and the two room types an unselected outline; any
		// other code returns the empty ImageIcon created here.
		ImageIcon icon = new ImageIcon();

		switch (type) {

		case TYPE_PC:
			icon = createPCIcon(0, iconType);
			break;

		case TYPE_UNIT:
			icon = createUnitIcon(0, iconType);
			break;

		case TYPE_XRAY:
			icon = createXrayIcon(0, iconType);
			break;
			
		case TYPE_MILL:
			icon = createMillIcon(0, iconType);
			break;

		case TYPE_ROOM_VERTICAL:
			icon = createRoomIcon(ORIENTATION_VERTICAL, iconType);
			break;

		case TYPE_ROOM_HORIZONTAL:
			icon = createRoomIcon(ORIENTATION_HORIZONTAL, iconType);
			break;
		}

		return icon;
	}

	/**
	 * Get device icon
	 * 
	 * @param cdevice
	 * @return
	 */
	public static ImageIcon getDeviceIcon(CDevice cdevice, IconType iconType) {

		// cdevice is dereferenced right away; an unmatched type code returns an empty ImageIcon.
		int type = cdevice.getDeviceType();
		int status = cdevice.getDeviceStatus();

		ImageIcon icon = new ImageIcon();

		switch (type) {

		case TYPE_PC:
			icon = createPCIcon(status, iconType);
			break;

		case TYPE_UNIT:
			icon = createUnitIcon(status, iconType);
			break;

		case TYPE_XRAY:
			icon = createXrayIcon(status, iconType);
			break;

		case TYPE_MILL:
			icon = createMillIcon(status, iconType);
			break;
		}

		return icon;
	}

	/**
	 * Get cursor for type
	 * 
	 * @param type
	 * @return
	 */
	public static Cursor getCursor(int type) {
		// Codes with no case, TYPE_UNKNOWN among them, keep the standard move cursor.
		Cursor c = new Cursor(Cursor.MOVE_CURSOR);

		switch (type) {
		case TYPE_PC:
			c = getPCCursor();
			break;

		case TYPE_UNIT:
			c = getUnitCursor();
			break;

		case TYPE_XRAY:
			c = getXrayCursor();
			break;
			
		case TYPE_MILL:
			c = getMillCursor();
			break;

		case TYPE_ROOM_VERTICAL:
			c = getRoomCursor(IconFactory.ORIENTATION_VERTICAL);
			break;

		case TYPE_ROOM_HORIZONTAL:
			c = getRoomCursor(IconFactory.ORIENTATION_HORIZONTAL);
			break;
		}

		return c;
	}

	/**
	 * Get cursor for room
	 * 
	 * @param orientation
	 * @return
	 */
	public static Cursor getRoomCursor(int orientation) {
		// Only the vertical and horizontal cursors are reused; the else branch treats every
		// non-vertical orientation as horizontal both when drawing and when storing the result.
		if (orientation == IconFactory.ORIENTATION_VERTICAL
				&& m_RoomCursorVertical != null) {
			return m_RoomCursorVertical;
		} else if (orientation == IconFactory.ORIENTATION_HORIZONTAL
				&& m_RoomCursorHorizontal != null) {
			return m_RoomCursorHorizontal;
		} else {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			int w = getRoomWidth(orientation, IconType.SMALL_ICON);
			int h = getRoomHeight(orientation, IconType.SMALL_ICON);

			// The box is derived from the toolkit's size, not the room size: for a vertical room
			// and a 32 by 32 answer, y = 32 and x = 16, giving a 16 by 32 box with crossed
			// diagonals and its hotspot at (8, 16).
			Dimension size = toolkit.getBestCursorSize(w, h);

			int x;
			int y;

			if (orientation == IconFactory.ORIENTATION_VERTICAL) {
				y = size.height;
				x = y / 2;
			} else {
				x = size.width;
				y = x / 2;
			}

			BufferedImage bi = new BufferedImage(size.width, size.height,
					BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = bi.createGraphics();

			Rectangle2D.Double rectout = new Rectangle2D.Double(0, 0, x - 1,
					y - 1);

			// * draw room
			g.setColor(COLOR_LINE);
			g.draw(rectout);

			g.drawLine(0, 0, x - 1, y - 1);
			g.drawLine(x - 1, 0, 0, y - 1);

			if (orientation == IconFactory.ORIENTATION_VERTICAL) {
				m_RoomCursorVertical = toolkit.createCustomCursor(bi,
						new Point(x / 2, y / 2), "Room cursor");

				return m_RoomCursorVertical;
			} else {
				m_RoomCursorHorizontal = toolkit.createCustomCursor(bi,
						new Point(x / 2, y / 2), "Room cursor");

				return m_RoomCursorHorizontal;
			}

		}
	}

	/**
	 * get cursor for PC in room
	 * 
	 * @return
	 */
	public static Cursor getPCCursor() {
		// Draws a square outline at the 16-pixel nominal size with the hotspot at (8, 8), then
		// keeps the cursor for later calls.
		if (m_PCCursor != null) {
			return m_PCCursor;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		Dimension size = toolkit.getBestCursorSize(m_CursorIconSize,
				m_CursorIconSize);

		BufferedImage bi = new BufferedImage(size.width, size.height,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0,
				m_CursorIconSize - 1, m_CursorIconSize - 1);

		// * draw outline
		g.setColor(COLOR_LINE);
		g.draw(rect);

		m_PCCursor = Toolkit.getDefaultToolkit().createCustomCursor(bi,
				new Point(m_CursorIconSize / 2, m_CursorIconSize / 2),
				"PC cursor");

		return m_PCCursor;
	}

	/**
	 * get cursor for x-ray in room
	 * 
	 * @return
	 */
	public static Cursor getXrayCursor() {
		// Same square outline and hotspot as the PC cursor, created once and then reused.
		if (m_XrayCursor != null) {
			return m_XrayCursor;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		Dimension size = toolkit.getBestCursorSize(m_CursorIconSize,
				m_CursorIconSize);

		BufferedImage bi = new BufferedImage(size.width, size.height,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0,
				m_CursorIconSize - 1, m_CursorIconSize - 1);

		// * draw outline
		g.setColor(COLOR_LINE);
		g.draw(rect);

		m_XrayCursor = Toolkit.getDefaultToolkit().createCustomCursor(bi,
				new Point(m_CursorIconSize / 2, m_CursorIconSize / 2),
				"X-ray cursor");

		return m_XrayCursor;
	}
	
	/**
	 * get cursor for mill in room
	 * 
	 * @return
	 */
	public static Cursor getMillCursor() {
		// Same square outline and hotspot as the PC cursor, created once and then reused.
		if (m_MillCursor != null) {
			return m_MillCursor;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		Dimension size = toolkit.getBestCursorSize(m_CursorIconSize,
				m_CursorIconSize);

		BufferedImage bi = new BufferedImage(size.width, size.height,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0,
				m_CursorIconSize - 1, m_CursorIconSize - 1);

		// * draw outline
		g.setColor(COLOR_LINE);
		g.draw(rect);

		m_MillCursor = Toolkit.getDefaultToolkit().createCustomCursor(bi,
				new Point(m_CursorIconSize / 2, m_CursorIconSize / 2),
				"X-ray cursor");

		return m_MillCursor;
	}

	/**
	 * Get cursor for unit
	 * 
	 * @return
	 */
	public static Cursor getUnitCursor() {
		// Unit cursor is a circle outline instead of a square, same size and hotspot (8, 8).
		if (m_UnitCursor != null) {
			return m_UnitCursor;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		Dimension size = toolkit.getBestCursorSize(m_CursorIconSize,
		m_CursorIconSize);

		BufferedImage bi = new BufferedImage(size.width, size.height,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		Ellipse2D.Double circle = new Ellipse2D.Double(0, 0,
				m_CursorIconSize - 1, m_CursorIconSize - 1);

		// * draw outline
		g.setColor(COLOR_LINE);
		g.draw(circle);

		m_UnitCursor = Toolkit.getDefaultToolkit().createCustomCursor(bi,
				new Point(m_CursorIconSize / 2, m_CursorIconSize / 2),
				"X-ray cursor");

		return m_UnitCursor;
	}

	/**
	 * Get default device position in room
	 * 
	 * @param pos
	 * @param roomCenter
	 * @param iOrientation
	 * @param type
	 * @return
	 */
	public static Point getDeviceLocation(int pos, Point roomCenter,
			int iOrientation, IconType type) {

		// Returns the top-left corner of the icon in the given slot. For SMALL_ICON horizontal and
		// center (100, 50): w = 41/2 = 20, h = 24/2 = 12, so the first slot is at (84, 42),
		// POSITION_UNIT adds 17 for (101, 42) and POSITION_SECOND_PC adds 34 for (118, 42).
		int w = getRoomWidth(iOrientation, type) / 2;
		int h = getRoomHeight(iOrientation, type) / 2;

		int iconSize = 0;

		// Slots advance along the room's long axis, so the step uses icon height for vertical
		// rooms and width for horizontal ones.
		if (iOrientation == IconFactory.ORIENTATION_VERTICAL
				|| iOrientation == IconFactory.ORIENTATION_VERTICAL_EXT) {
			iconSize = getIconHeight(type);
		} else {
			iconSize = getIconWidth(type);
		}

		int x = roomCenter.x - w + m_Margin;
		int y = roomCenter.y - h + m_Margin;

		int d = 0;
		if (pos == IconFactory.POSITION_UNIT) {
			d = iconSize + 1;
		} else if (pos == IconFactory.POSITION_SECOND_PC) {
			d = 2 * (iconSize + 1);
		}

		if (iOrientation == IconFactory.ORIENTATION_VERTICAL
				|| iOrientation == IconFactory.ORIENTATION_VERTICAL_EXT) {
			return new Point(x, y + d);
		} else {
			return new Point(x + d, y);
		}

	}

	/**
	 * Get color for status code.
	 * 
	 * @param status
	 * @return
	 */
	private static Color getColor(int status) {
		// Statuses 1 to 7 map to the COLOR_* constants; 0, negatives and anything above 7 get
		// COLOR_UNKNOWN.
		Color c;

		switch (status) {
		case 1:
			c = COLOR_DEAD;
			break;

		case 2:
			c = COLOR_OK;
			break;

		case 3:
			c = COLOR_ERROR;
			break;

		case 4:
			c = COLOR_USER;
			break;

		case 5:
			c = COLOR_PATIENT;
			break;

		case 6:
			c = COLOR_TRIGGERED;
			break;

		case 7:
			c = COLOR_FIRMWARE_UPGRADE;
			break;
		default:
			c = COLOR_UNKNOWN;
			break;
		}

		return c;
	}

	/**
	 * Create array with random colors in cycle.
	 * 
	 */
	public static void createRandomColors() {
		// The loop steps by NUMBER_COLORS and writes ten entries per pass, so with ten slots it
		// runs once for i = 0; the array size has to stay a multiple of ten.
		m_RandomColors = new Color[NUMBER_COLORS];

		for (int i = 0; i < m_RandomColors.length; i += NUMBER_COLORS) {
			m_RandomColors[i] = new Color(172, 225, 227);
			m_RandomColors[i + 1] = new Color(238, 159, 14);
			m_RandomColors[i + 2] = new Color(50, 57, 178);
			m_RandomColors[i + 3] = new Color(72, 202, 176);
			m_RandomColors[i + 4] = new Color(225, 64, 133);
			m_RandomColors[i + 5] = new Color(90, 143, 173);
			m_RandomColors[i + 6] = new Color(237, 216, 30);
			m_RandomColors[i + 7] = new Color(131, 104, 196);
			m_RandomColors[i + 8] = new Color(143, 92, 29);
			m_RandomColors[i + 9] = new Color(239, 158, 145);
		}

	}

	/**
	 * Get random color by index.
	 * 
	 * @param i
	 * @return
	 */
	public static Color getRandomColor(int i) {
		// Wraps the index into 0..9 by repeated adding or subtracting: -3 becomes 7 and 23 becomes
		// 3.
		if (m_RandomColors == null) {
			createRandomColors();
		}

		while (i < 0) {
			i += NUMBER_COLORS;
		}
		while (i >= NUMBER_COLORS) {
			i -= NUMBER_COLORS;
		}

		return m_RandomColors[i];
	}

	/**
	 * get panel with legend for clients icons on deployment
	 * 
	 * @return: legend
	 * @param isInClinicCareMode
	 */

	public static JPanel getLegend(boolean isInClinicCareMode, IconType type) {
		// GridLayout with four rows recomputes its column count from the components: nine labels
		// give three columns, filled row by row. Row one holds PC status 4, unit 2 and unit 6; row
		// two PC 1 or 5, unit 1 and unit 3; row three a blank or PC 1, a blank, and unit 7.
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(568, 78));
		panel.setLayout(new GridLayout(4, 2));
		panel.setOpaque(false);
		Border inner = BorderFactory.createEmptyBorder(2, 4, 2, 4);
		Border outer = BorderFactory.createMatteBorder(0, 1, 0, 0,
				new Color(19, 48, 106));
		panel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		String appName = "Romexis";
		panel.add(new JLabel(appName + " "
				+ DiagResource.L_STATUS_USER_LOGGED_IN, IconFactory
				.createPCIcon(4, type), JLabel.LEFT));
		panel.add(new JLabel(DiagResource.L_UNIT + " "
				+ DiagResource.L_STATUS_OK, IconFactory.createUnitIcon(2, type),
				JLabel.LEFT));
		panel.add(new JLabel(DiagResource.L_UNIT + " "
				+ DiagResource.L_STATUS_TRIGGERED, IconFactory
				.createUnitIcon(6, type), JLabel.LEFT));
		// Clinic care mode shows the no-connection PC here and leaves the later slot blank;
		// otherwise the patient-selected PC comes here and the no-connection PC moves to row
		// three.
		if (isInClinicCareMode) {
			panel.add(new JLabel(appName + " "
					+ DiagResource.L_STATUS_NO_CONNECTION, IconFactory
					.createPCIcon(1, type), JLabel.LEFT));
		} else {
			panel.add(new JLabel(appName + " "
					+ DiagResource.L_STATUS_PATIENT_SELECTED, IconFactory
					.createPCIcon(5, type), JLabel.LEFT));
		}

		panel.add(new JLabel(DiagResource.L_UNIT + " "
				+ DiagResource.L_STATUS_NO_CONNECTION, IconFactory
				.createUnitIcon(1, type), JLabel.LEFT));
		panel.add(new JLabel(DiagResource.L_UNIT + " "
				+ DiagResource.L_STATUS_ERROR, IconFactory
				.createUnitIcon(3, type), JLabel.LEFT));
		if (isInClinicCareMode) {
			panel.add(new JLabel(""));
		} else {
			panel.add(new JLabel(appName + " "
					+ DiagResource.L_STATUS_NO_CONNECTION, IconFactory
					.createPCIcon(1, type), JLabel.LEFT));
		}
		panel.add(new JLabel(""));
		panel.add(new JLabel(DiagResource.L_UNIT + " "
				+ DiagResource.L_STATUS_UPDATE_IN_PROGRESS, IconFactory
				.createUnitIcon(7, type), JLabel.LEFT));

		return panel;
	}

}
