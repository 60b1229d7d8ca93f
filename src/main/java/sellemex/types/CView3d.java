/*
 * Wraps a View3d row with a list of ViewAttrib records and a list of child CView3d views, and
 * offers lookups, debug dumps and file persistence for the attributes. The integer constants are
 * attribute type codes that are compared with ViewAttrib.getAttribType(). Every lookup scans the
 * attribute list in insertion order and returns either the first match or all matches. Both lists
 * start empty but can be replaced with null through their setters, so each reader checks for null
 * first. An attribute list can be saved with Java serialization and loaded back through an input
 * stream that checks each class name in the stream against a fixed set of accepted names.
 */
package sellemex.types;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Wrapper around a View3d with its collection of ViewAttrib instances and sub views,
 * along with methods to return certain attributes depending on context.
 */
public class CView3d implements Serializable
{
    /**
     * The codes from here down are attribute type keys, not values. The value of an attribute is
     * read from the ViewAttrib itself, as an int, double or string.
     */
    public static final int PANORAMIC_ID			=1;
    public static final int RANGE_MIN			=2;
    public static final int RANGE_MAX			=3;
    /**Slice thickness*/
    public static final int THICKNESS			=4;
    /**Distance between slices*/
    public static final int DISTANCE			=5;
    /**Number of panes in grid layout*/
    public static final int GRID_PANEL_CNT		=6;
    /**Number of rows in grid layout*/
    public static final int GRID_ROW_CNT		=7;
    /**Slice position*/
    public static final int SLICE				=8;
    /**Width of the slice*/
    public static final int WIDTH				=9;
    /**TMJ line*/
    public static final int TMJ_LINE				=10;

    // 3D views params
    /** Rendering transparency*/
    public static final int REND_TRANSPARENCY	=11;
    /**Rendering threshold*/
    public static final int REND_THRESHOLD		=12;
    /** Rendering brightness*/
    public static final int REND_BRIGHTNESS		=13;
    /** Rendering contrast*/
    public static final int REND_CONTRAST		=14;
    /** Rendering rotation*/
    public static final int REND_ROTATION		=15;
    /**Rendering tilt angle*/
    public static final int REND_TILT 		=16;
    /**Rendering scale */
    public static final int REND_SCALE 		=17;
    /** Rendering z cut value */
    public static final int REND_CUT 		=18;
    /** Rendering translation x coord*/
    public static final int REND_TRANSLATION_X 		=19;
    /**Rendering translation y coord*/
    public static final int REND_TRANSLATION_Y 		=20;
    /**Rendering translation z coord*/
    public static final int REND_TRANSLATION_Z 		=21;
    /**Rendering sharpen value*/
    public static final int SHARPEN 		        =22;

    // Sub views
    /**Side view dslice - projection (transparent layer) depth*/
    public static final int DSLICE = 23;
    /**Side view focus - distance between transparent layers*/
    public static final int FOCUS = 24;
    /**Full arch mode: full jaw or two arches*/
    public static final int FULL_ARC_MODE = 25;
    /**TMJ lock mode*/
    public static final int TMJ_LOCK_MODE = 26;
    /**Rendering mode*/
    public static final int REND_MODE = 27;
    /**UI key*/
    public static final int UI_KEY = 28;
    /**Arch mirror mode*/
    public static final int ARCH_MIRROR_MODE = 29;
    /**Autolevels for panoramic image*/
    public static final int PAN_AUTOLEVELS = 30;
    /**Autofocus for panoramic image*/
    public static final int PAN_AUTOFOCUS = 31;

    /**dicom cross section*/
    public static final int CROSS_VECX_X = 32;
    /**
     * The codes from 32 to 43 (twelve in all) give x, y and z parts for three vectors and a
     * center. Each part is looked up under its own code.
     */
    public static final int CROSS_VECX_Y = 33;
    public static final int CROSS_VECX_Z = 34;
    public static final int CROSS_VECY_X = 35;
    public static final int CROSS_VECY_Y = 36;
    public static final int CROSS_VECY_Z = 37;
    public static final int CROSS_VECZ_X = 38;
    public static final int CROSS_VECZ_Y = 39;
    public static final int CROSS_VECZ_Z = 40;
    public static final int CROSS_CENTER_X = 41;
    public static final int CROSS_CENTER_Y = 42;
    public static final int CROSS_CENTER_Z = 43;

    /** Rendering gamma*/
    public static final int REND_GAMMA = 44;
    /**Side view thickness */
    public static final int SUB_THICKNESS			=45;
    /**Side view distance depth */
    public static final int SUB_DISTANCE			=46;
    /**Side view autofocus flag */
    public static final int SUB_AUTOFOCUS			=47;
    /** Side view rendering brightness*/
    public static final int SUB_REND_BRIGHTNESS		=48;
    /** Side view rendering contrast*/
    public static final int SUB_REND_CONTRAST		=49;
    /** Side view rendering gamma*/
    public static final int SUB_REND_GAMMA		    =50;
    /** Side Rendering threshold*/
    public static final int SUB_REND_THRESHOLD		=51;
    /** Side Rendering transparency*/
    public static final int SUB_REND_TRANSPARENCY	=52;
    /** Side Rendering mode*/
    public static final int SUB_REND_MODE	=53;

    // Sub view position offset
    public static final int SUB_POSITION_OFFSET = 1000;

    /**
     * Maps a SUB_ attribute code to its constant name for display. Codes outside the switch give
     * "-UNKNOWN-", and that includes SUB_AUTOFOCUS (47), so getting back the fallback does not
     * mean the code is undefined.
     */
    public static String subAttribName(int nAttribType)
    {
        switch(nAttribType)
        {
            case CView3d.SUB_THICKNESS: return "SUB_THICKNESS";
            case CView3d.SUB_DISTANCE: return "SUB_DISTANCE";
            case CView3d.SUB_REND_BRIGHTNESS: return "SUB_REND_BRIGHTNESS";
            case CView3d.SUB_REND_CONTRAST: return "SUB_REND_CONTRAST";
            case CView3d.SUB_REND_GAMMA: return "SUB_REND_GAMMA";
            case CView3d.SUB_REND_THRESHOLD: return "SUB_REND_THRESHOLD";
            case CView3d.SUB_REND_TRANSPARENCY: return "SUB_REND_TRANSPARENCY";
            case CView3d.SUB_REND_MODE: return "SUB_REND_MODE";
        }
        return "-UNKNOWN-";
    }

    /**
     * Holds the same eight codes that subAttribName names, in declaration order. It leaves out
     * SUB_AUTOFOCUS. The array is public and mutable, so callers share one instance.
     */
    public static final int[] SLICEVIEWOPTS = {
                        SUB_THICKNESS,
                        SUB_DISTANCE,
                        SUB_REND_BRIGHTNESS,
                        SUB_REND_CONTRAST,
                        SUB_REND_GAMMA,
                        SUB_REND_THRESHOLD,
                        SUB_REND_TRANSPARENCY,
                        SUB_REND_MODE
                        };

    /**
     * Held by reference. The delegating getters and setters below read and change this exact
     * object, so any other holder of it sees the same changes.
     */
    private View3d m_View3d;

    /**
     * Starts as an empty list, but setViewAttributes can store null. For that reason
     * addViewAttribute rebuilds the list, and the lookup methods return null or an empty list
     * instead of iterating.
     */
    private LinkedList<ViewAttrib> m_Attributes = new LinkedList<ViewAttrib>();
    // Subviews of the view
    private LinkedList<CView3d> m_SubViews   = new LinkedList<CView3d>();

    /**
     * Stores the given View3d as it is. No copy is made and no check for null is done.
     */
    public CView3d(View3d view3d)
    {
        m_View3d = view3d;
    }

    /**
     * Replaces the whole list by reference, so later edits to the caller's list show through this
     * view. Passing null is allowed and turns back into a new list on the next add.
     */
    public void setViewAttributes(LinkedList<ViewAttrib> viewAttributes)
    {
        m_Attributes = viewAttributes;
    }

    public LinkedList<ViewAttrib> getViewAttributes()
    {
        return m_Attributes;
    }

    /**
     * Appends at the end, so in a lookup by type an attribute added earlier wins over a later one
     * with the same type.
     */
    public void addViewAttribute(ViewAttrib viewAttribute)
    {
        if(m_Attributes == null)
            m_Attributes = new LinkedList<ViewAttrib>();
        m_Attributes.add(viewAttribute);
    }

    public void setSubViews(LinkedList<CView3d> subViews)
    {
        m_SubViews = subViews;
    }

    public LinkedList<CView3d> getSubViews()
    {
        return m_SubViews;
    }

    /**
     * Same lazy creation as addViewAttribute. Sub views are kept in the order they were added.
     */
    public void addSubView(CView3d view)
    {
        if(m_SubViews == null)
            m_SubViews = new LinkedList<CView3d>();
        m_SubViews.add(view);
    }

    /**
     * Is false for a null list as well as an empty one. Callers can therefore test this without
     * checking getSubViews() for null.
     */
    public boolean hasSubViews()
    {
        return m_SubViews != null && !m_SubViews.isEmpty();
    }

    /**
     * Return first view attribute of given type
     * @param nAttributeType Type of the attribute to find
     * @return ViewAttribute or null if not found.
     */
    public ViewAttrib getViewAttribute(int nAttributeType)
    {
        // A null list is treated the same as having no attributes.
        if(m_Attributes == null)
            return null;
        for(ViewAttrib vattrib : m_Attributes)
        {
            // When several attributes share a type, only the earliest one added is returned,
            // whatever its module key or view position. To pick among them, use the overload that
            // takes a module key or the list methods.
            if(vattrib.getAttribType() == nAttributeType)
                return vattrib;
        }
        return null;
    }

    /**
     * Return list of view attributes of given type and module key
     * @param nAttribType Type of the attribute
     * @param szModuleKey Module key
     * @return List of attributes
     */
    public ArrayList<ViewAttrib> getViewAttributeList(int nAttribType, String szModuleKey)
    {
        // A new list is built on each call, so callers may change it freely. The attribute objects
        // in it are still the same ones held by this view.
        ArrayList<ViewAttrib> listAttrib = new ArrayList<ViewAttrib>();
        if(m_Attributes == null)
            return listAttrib;
        for(ViewAttrib vattrib : m_Attributes)
        {
            // Both conditions must hold, and the key match calls equals on the attribute's own
            // module key. For example, with type 8 and key "A", an attribute of type 8 with key
            // "B" is skipped.
            if(vattrib.getAttribType() == nAttribType && vattrib.getModuleKey().equals(szModuleKey))
                listAttrib.add(vattrib);
        }
        return listAttrib;
    }

    /**
     * Return list of view attributes of given type
     * @param nAttribType Type of the attribute
     * @return List of attributes
     */
    public ArrayList<ViewAttrib> getViewAttributeList(int nAttribType)
    {
        ArrayList<ViewAttrib> listAttrib = new ArrayList<ViewAttrib>();
        if(m_Attributes == null)
            return listAttrib;
        for(ViewAttrib vattrib : m_Attributes)
        {
            if(vattrib.getAttribType() == nAttribType)
                listAttrib.add(vattrib);
        }
        return listAttrib;
    }

    /**
     * Return list of view attributes at given view position
     * @param nViewPosition Position of view
     * @return List of attributes
     */
    public ArrayList<ViewAttrib> getViewAttributeListByPosition(int nViewPosition)
    {
        // Matches on view position alone, so the result can mix attribute types and module keys.
        ArrayList<ViewAttrib> listAttrib = new ArrayList<ViewAttrib>();
        if(m_Attributes == null)
            return listAttrib;
        for(ViewAttrib vattrib : m_Attributes)
        {
            if(vattrib.getViewPosition() == nViewPosition)
                listAttrib.add(vattrib);
        }
        return listAttrib;
    }

    /**
     * Return view attribute of given type and module key
     * @param nAttribType Type of the attribute
     * @param szModuleKey Module key
     * @return ViewAttribute or null if not found.
     */
    public ViewAttrib getViewAttribute(int nAttribType, String szModuleKey)
    {
        // This is the single-result form of the keyed list lookup. It returns the first attribute,
        // in insertion order, that matches both the type and the module key.
        if(m_Attributes == null)
            return null;
        for(ViewAttrib vattrib : m_Attributes)
        {
            if(vattrib.getAttribType() == nAttribType && vattrib.getModuleKey().equals(szModuleKey))
                return vattrib;
        }
        return null;
    }

    public View3d getView3d()
    {
        return m_View3d;
    }

    /**
     * Creates a new empty View3d, so the delegating accessors below work without a null check.
     * Attributes and sub views start as empty lists.
     */
    public CView3d()
    {
        m_View3d = new View3d();
    }

    public String getViewName()
    {
        return m_View3d.getViewName();
    }
    public void setViewName(String viewName)
    {
        m_View3d.setViewName(viewName);
    }

    public int getViewType()
    {
        return m_View3d.getViewType();
    }
    public void setViewType(int viewType)
    {
        m_View3d.setViewType(viewType);
    }

    public boolean isDirty()
    {
        return m_View3d.isDirty();
    }
    public void setImageID(int imageID)
    {
        m_View3d.setImageID(imageID);
    }
    public int getImageID()
    {
        return m_View3d.getImageID();
    }

    public int getViewID()
    {
        return m_View3d.getViewID();
    }
    public int getStatus()
    {
        return m_View3d.getStatus();
    }
    public void setStatus(int status)
    {
        m_View3d.setStatus(status);
    }
    public double getViewGamma()
    {
        return  m_View3d.getViewGamma();
    }
    public void setViewGamma(double gamma)
    {
        m_View3d.setViewGamma(gamma);
    }
    public void setSliceX(int nSliceX)
    {
        m_View3d.setSliceX(nSliceX);
    }
    public void setSliceY(int nSliceY)
    {
        m_View3d.setSliceY(nSliceY);
    }
    public void setSliceZ(int nSliceZ)
    {
        m_View3d.setSliceZ(nSliceZ);
    }


    public String toString()
    {
        // Builds a header line with the image id and view id, then one line per attribute giving
        // its key, type, int value, string value and double value. Every line ends with "\r\n".
        // The string is rebuilt by concatenation, so its cost grows with the number of attributes.
        String string = "Image id " + getImageID() + " view id " + getViewID() + "\r\n";
        LinkedList<ViewAttrib> listAttribs = getViewAttributes();
        for(ViewAttrib attrib : listAttribs)
        {
            string += " key " + attrib.getModuleKey();
            string += " attrib id " + attrib.getAttribType() + " " + attrib.getIntValue() + " " + attrib.getStringValue() + " " + attrib.getDoubleValue() + "\r\n";
        }
        return string;
    }

    /**
     * Writes to standard output only the attributes whose type matches, one tab-indented line
     * each, with module, type, double value and position. An empty list prints nothing.
     */
    public static void dumpViewAttribList(LinkedList<ViewAttrib> listAttrib, int nAttribType)
    {
        for(ViewAttrib attr : listAttrib)
        {
            if(nAttribType == attr.getAttribType())
            {
                System.out.format("\t attr: module: %s type: %d, val: %f, pos: %d\n", attr.getModuleKey(), attr.getAttribType(), attr.getDoubleValue(), attr.getViewPosition());
            }
        }
    }

    /**
     * Prints a header line for each view, then that view's attributes of the given type. The list
     * it iterates is already filtered by getViewAttributeList(int).
     */
    public static void dumpViewList(LinkedList<CView3d> views, int nAttribType)
    {
        System.out.println("dumpViewList begin");
        for(CView3d view : views)
        {
            System.out.format("view %s %d:\n", view.getViewName(), view.getViewType());
            ArrayList<ViewAttrib> listAttrib = view.getViewAttributeList(nAttribType);
            for(ViewAttrib attr : listAttrib)
            {
                if(nAttribType == attr.getAttribType())
                {
                    System.out.format("\t view %s viewType: %d: attr: module: %s type: %d, val: %f, pos: %d\n", view.getViewName(), view.getViewType(), attr.getModuleKey(), attr.getAttribType(), attr.getDoubleValue(), attr.getViewPosition());
                }
            }
        }
        System.out.println("dumpViewList done\n");
    }

    /**
     * The output is grouped per view and then per type, following the order of the attribs array,
     * not the order in which attributes were stored. An attribute whose type is not in the array
     * is never printed.
     */
    public static void dumpViewList(LinkedList<CView3d> views, int[] attribs)
    {
        System.out.println("dumpViewList begin");
        for(CView3d view : views)
        {
            System.out.format("view %s %d:\n", view.getViewName(), view.getViewType());
            for(int nAttribType : attribs)
            {
                ArrayList<ViewAttrib> listAttrib = view.getViewAttributeList(nAttribType);
                for(ViewAttrib attr : listAttrib)
                {
                    if(nAttribType == attr.getAttribType())
                    {
                        System.out.format("\t view %s viewType: %d: attr: module: %s type: %d, val: %f, pos: %d\n", view.getViewName(), view.getViewType(),attr.getModuleKey(), attr.getAttribType(), attr.getDoubleValue(), attr.getViewPosition());
                    }
                }
            }
        }
        System.out.println("dumpViewList done\n");
    }


    /**
     * Prints every attribute of this view without filtering. Only the double value is shown, not
     * the int or string values.
     */
    public void dumpViewAttributes()
    {
        for(ViewAttrib attr : m_Attributes)
        {
            System.out.format("\t view %s viewType: %d: attr: module: %s type: %d, val: %f, pos: %d\n", getViewName(), getViewType(), attr.getModuleKey(), attr.getAttribType(), attr.getDoubleValue(), attr.getViewPosition());
        }

    }

    /**
     * Writes the whole list as one serialized LinkedList object to the named file, replacing any
     * file already there. Any exception is caught and dropped, so the caller gets no signal that
     * the write failed.
     */
    public static void dumpViewAttribList(LinkedList<ViewAttrib> listAttrib, String szFileName)
    {
        try
        {
            FileOutputStream fos = new FileOutputStream(szFileName);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(listAttrib);
            os.close();
        }
        catch(Exception e)
        {
        }
    }

    public static LinkedList<ViewAttrib> loadViewAttribList(String szFileName)
    {
        // Set up before the try block, so any failure returns an empty list and never null. This
        // includes a missing file, a corrupt stream or a rejected class.
        LinkedList<ViewAttrib> listAttrib = new LinkedList<ViewAttrib>();
        try
        {
            FileInputStream fos = new FileInputStream(szFileName);
            ObjectInputStream os = new ObjectInputStream(fos)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    // resolveClass is called for each class descriptor met while reading. That
                    // covers the LinkedList itself, its element type and the types of their
                    // fields. A name that fails the filter throws InvalidClassException before the
                    // class is loaded, and the catch below turns it into an empty result.
                    if(!isViewAttribListClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in view attribute list");
                    return super.resolveClass(desc);
                }
            };
            // The cast is unchecked, so this only confirms the object is a LinkedList. Element
            // types are limited only by the class-name filter.
            listAttrib = (LinkedList<ViewAttrib>)os.readObject();
            os.close();
        }
        catch(Exception e)
        {
        }
        return listAttrib;
    }

    /**
     * Applies a class-name check to the descriptor names that ObjectInputStream reports. Leading
     * "[" characters are removed first to reach the element type of an array.
     */
    private static boolean isViewAttribListClass(String szClassName)
    {
        String name = szClassName;
        boolean isArray = false;
        while(name.startsWith("["))
        {
            name = name.substring(1);
            isArray = true;
        }
        if(isArray)
        {
            // After the brackets are removed, a one-character name is a primitive element code.
            // For example, "[I" becomes "I" and is accepted. This early return applies only to
            // arrays, so a plain one-character class name still has to pass the list below.
            if(name.length() == 1)
                return true;
            // Turns an object-array descriptor into the plain class name. For example,
            // "[Ljava.lang.String;" becomes "Ljava.lang.String;" and then "java.lang.String",
            // which the list below accepts.
            if(name.startsWith("L") && name.endsWith(";"))
                name = name.substring(1, name.length() - 1);
        }
        // Accepts any name in the sellemex package tree, plus this fixed set of collection, date,
        // string, number, boolean, character and enum classes. Any other name returns false and
        // stops the load.
        return name.startsWith("sellemex.")
            || name.equals("java.util.LinkedList")
            || name.equals("java.util.Date")
            || name.equals("java.sql.Timestamp")
            || name.equals("java.lang.String")
            || name.equals("java.lang.Number")
            || name.equals("java.lang.Integer")
            || name.equals("java.lang.Long")
            || name.equals("java.lang.Short")
            || name.equals("java.lang.Byte")
            || name.equals("java.lang.Double")
            || name.equals("java.lang.Float")
            || name.equals("java.lang.Boolean")
            || name.equals("java.lang.Character")
            || name.equals("java.lang.Enum");
    }
}
