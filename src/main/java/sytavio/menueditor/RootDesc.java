/*
 * Root node of the clinical-content tree. It holds six sub-roots: medical history, menus, UI,
 * preconditions, clinical conditions and selection rules. They are stored as XML child elements
 * and shown as tree children in the same index order, 0 to 5. readFromStream parses a stream and
 * then runs newPostReadProcessing. readXMLAttributes upgrades the stored format version step by
 * step and creates the sub-roots that later formats added. The oldPostReadProcess path builds
 * fresh menu and UI roots and copies four custom menu IDs into static fields that every instance
 * shares.
 */
package sytavio.menueditor;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

import sytavio.enums.NoteTypeType;
import sytavio.menus.DentalMenuItem;
import sytavio.ui.DentalRecord;

public class RootDesc extends TabDesc implements Serializable {
	private static final long serialVersionUID = 2L;

	private static final String XML_NAME = "clinical-content";

    // --- Custom menu entries start here ---
    private DentalMenuItem m_OralStatusUpdateMenu;
    /**
     * oldPostReadProcess registers, post-processes and reads the IDs of these custom menus, so all
     * four must be non-null before it runs.
     */
    private DentalMenuItem m_BridgeAdhesiveMenu;
    private DentalMenuItem m_BridgeConventionalMenu;
    private DentalMenuItem m_PerioUpdateMenu;
    // --- Custom menu entries end here ---

    private MedHistRootDesc m_MedHistRoot;
    private MenuRoot m_MenuRoot;
    private UIRoot m_UIRoot;
    private SelectionRoot m_SelectionRuleRoot;
    private PrecondtionRoot m_PreconditionRuleRoot;
    private ClinicalConditionRoot m_ClinicalConditionRoot;
    private String m_FileFormatVersion;
    private String m_FileContentVersion;
    /**
     * Created lazily by addButtonDesc; getButtonDesc and getButtonDescByNoteType dereference it,
     * so at least one button must be added before either is called.
     */
    private Hashtable<Integer, ButtonDesc> m_ButtonDesc;

    // Contains the ID of the newly created menu
	private static int m_OralStatusUpdateMenuID;
	/**
	 * Being static, these IDs come from the most recent oldPostReadProcess call on any instance
	 * and stay 0 until one has run.
	 */
	private static int m_BridgeAdhesiveMenuID;
	private static int m_BridgeConventionalMenuID;
	private static int m_PerioUpdateMenuID;


	public RootDesc() {	// used for reading
	}

    /**
     * The class list names the element types the reader may build; the cast requires the stream's
     * root element to map to RootDesc.
     */
    public static RootDesc readFromStream(InputStream in) {
        RootDesc root = (RootDesc)XMLInputStream.readFromStream(in,
                UIRoot.class,
                MenuRoot.class,
                RootDesc.class,
                ButtonDesc.class,
                ColumnDesc.class,
                SeparatorDesc.class,
                TabDesc.class,
                PopupDesc.class,
                DentalMenuItem.class,
                MedHistCategoryDesc.class,
                MedHistItemDesc.class,
                MedHistRootDesc.class,
                ClinicalConditionRoot.class,
                ClinicalConditionCategory.class,
                ClinicalConditionDesc.class,
                PrecondtionRoot.class,
                PreconditionCategory.class,
                PreconditionDesc.class,
                PreconditionSpecifier.class,
                SelectionRoot.class,
                SelectionCategory.class,
                SelectionDesc.class,
                SelectionSpecifier.class
        );
        // Post-processing runs only after the whole tree is read, so every sub-root it touches is
        // already in place.
        root.newPostReadProcessing();
        return root;
    }

    public void newPostReadProcessing() {
        // Clinical conditions are initialized before the menus are post-processed. This field must
        // be non-null here: it is set from XML element 4 or created by the 1.0 upgrade in
        // readXMLAttributes.
        m_ClinicalConditionRoot.init();
    	m_MenuRoot.newPostReadProcessing(this);
    }


    @Override
    public void postReadProcessing(RootDesc root) {
    	m_UIRoot.postReadProcessing(root);
    }

    @Override
    public void preWriteProcessing(RootDesc root) {
    	m_UIRoot.preWriteProcessing(root);
    }

    @Override
    public void writeXMLAttributes(XMLOutputStream out) {
    	// Versions never set default to "1.0" and are stored back, so a later read of these fields
    	// sees the same values.
    	if (m_FileFormatVersion == null) m_FileFormatVersion = "1.0";
    	if (m_FileContentVersion == null) m_FileContentVersion = "1.0";
    	out.writeAttribute("format_version",m_FileFormatVersion);
        out.writeAttribute("content_version",m_FileContentVersion);
    }

    @Override
    public void readXMLAttributes(Attributes atts) {
    	m_FileFormatVersion = atts.getValue("format_version");
    	m_FileContentVersion = atts.getValue("content_version");
		// A missing attribute counts as version 1.0.
		if (m_FileFormatVersion == null) m_FileFormatVersion = "1.0";
		if (m_FileContentVersion == null) m_FileContentVersion = "1.0";
		// The upgrades chain: after the first block sets "1.1", the second block also runs. A 1.0
		// file therefore ends at "1.2" with all three new roots created, while a 1.1 file only
		// gains the selection root.
		if (m_FileFormatVersion.equals("1.0")) {
			m_FileFormatVersion = "1.1";	// upgrade version info
			// new in 1.1: clinical conditions, pre-conditions
			m_ClinicalConditionRoot = new ClinicalConditionRoot();
			m_PreconditionRuleRoot = new PrecondtionRoot();
		}
		if (m_FileFormatVersion.equals("1.1")) {
			m_FileFormatVersion = "1.2";	// upgrade version info
			// new in 1.2: selection rules
			if (m_SelectionRuleRoot == null) m_SelectionRuleRoot = new SelectionRoot();
		}
    }

    /**
     * The index to sub-root mapping here must match addXMLElement and getChildAt; any index
     * outside 0..5 gives null.
     */
    @Override
    public XMLInterface getXMLElement(int i) {
        if (i == 0) return m_MedHistRoot;
        if (i == 1) return m_MenuRoot;
        if (i == 2) return m_UIRoot;
        if (i == 3) return m_PreconditionRuleRoot;
        if (i == 4) return m_ClinicalConditionRoot;
        if (i == 5) return m_SelectionRuleRoot;

        return null;
    }

    @Override
    public void addXMLElement(int i, XMLInterface element) {
        if (i == 0) m_MedHistRoot = (MedHistRootDesc)element;
        if (i == 1) m_MenuRoot = (MenuRoot)element;
        if (i == 2) m_UIRoot = (UIRoot)element;
        if (i == 3) m_PreconditionRuleRoot = (PrecondtionRoot)element;
        if (i == 4) m_ClinicalConditionRoot = (ClinicalConditionRoot)element;
        if (i == 5) m_SelectionRuleRoot = (SelectionRoot)element;
    }

    @Override
    public int getChildCount() {
        // Fixed at six to match the indexes 0..5 used by getChildAt.
        return 6;
    }

    @Override
    public DragableNode getChildAt(DragableTree tree, int i) {
        if (i == 0) return m_MedHistRoot;
        if (i == 1) return m_MenuRoot;
        if (i == 2) return m_UIRoot;
        if (i == 3) return m_PreconditionRuleRoot;
        if (i == 4) return m_ClinicalConditionRoot;
        if (i == 5) return m_SelectionRuleRoot;

        return null;
    }

    public ButtonDesc getButtonDesc(int ID) {
        // The int is autoboxed as the key; an unknown ID returns null.
        return m_ButtonDesc.get(ID);
    }

    // Can be null in case of missing notetype
    public ButtonDesc getButtonDescByNoteType(NoteTypeType type) {

        Collection<ButtonDesc> buttons = m_ButtonDesc.values();
        ButtonDesc retVal = null;

        // The loop does not stop at the first match. If several buttons share a note type, the
        // last one in Hashtable iteration order wins, and that order is unspecified.
        for (ButtonDesc desc : buttons) {
            if (desc.getNoteType() == type) retVal = desc;
        }

        return retVal;

    }

    public void addButtonDesc(int ID, ButtonDesc bd) {
        // Initial capacity is 200. A repeated ID replaces the earlier entry, and Hashtable rejects
        // a null bd with NullPointerException.
        if (m_ButtonDesc == null) m_ButtonDesc = new Hashtable<Integer, ButtonDesc>(200);
        m_ButtonDesc.put(ID, bd);
    }

    public DentalMenuItem getMenu(int ID) {
        return m_MenuRoot.getMenu(ID);
    }

    public int getFreeID() {
        return m_MenuRoot.getFreeID();
    }

    public void oldSetMedHistoryRoot(MedHistRootDesc desc) {
        // These checks only run when assertions are enabled; they enforce that the medical history
        // root is set once, with a non-null value.
        assert(desc != null);
        assert(m_MedHistRoot == null);
        m_MedHistRoot = desc;
    }

    public void oldRegisterMenu(DentalMenuItem menu) {
        m_MenuRoot.registerMenu(menu);
    }

    @Override
	public boolean canInsert(Object t) {
    	// The root accepts no dropped or inserted node of any type.
    	return false;
    }

    public RootDesc(String name, DragableNode ...children) {
        super(name,children);
    }

	public static int getOralStatusUpdateMenuID() {
		return m_OralStatusUpdateMenuID;
	}

	public static int getBridgeAdhesiveMenuID() {
		return m_BridgeAdhesiveMenuID;
	}

	public static int getBridgeConventionaMenuID() {
		return m_BridgeConventionalMenuID;
	}

	public static int getPerioUpdateMenuID() {
		return m_PerioUpdateMenuID;
	}

	@Override
	public void remove(DragableTree tree, DragableNode child) {
		// The root's six children are fixed, so every structural edit throws.
		throw new RuntimeException("Remove not supported bug.");
	}

	@Override
	public void add(DragableNode child) {
		throw new RuntimeException("Add not supported bug.");
	}

	@Override
	public void insert(DragableTree tree, DragableNode child, int index) {
		throw new RuntimeException("Insert not supported bug.");
	}

	/** returns the medical history structure by enumerating the nodes in the topmost level */
	public LinkedList getMedHistList() {
		// Returns a raw list of the medical history root's top-level children in order. The list
		// is empty when that root is null, and the tree argument passed to getChildAt is null.
		LinkedList lst = new LinkedList();
		MedHistRootDesc mdhr = m_MedHistRoot;
		if (mdhr != null)
			for(int i=0;i<mdhr.getChildCount();++i)
				lst.addLast(mdhr.getChildAt(null, i));
		return lst;
	}

	private MedHistRootDesc getMedicalHistoryRoor() {
        return m_MedHistRoot;
    }

	@Override
	public void oldPostReadProcess(RootDesc cc) {

        // Any existing menu and UI roots are replaced before the superclass processing runs.
        m_MenuRoot = new MenuRoot();
        m_UIRoot = new UIRoot();

		super.oldPostReadProcess(cc);

        // --- Initialize custom menu work ---
        oldRegisterMenu(m_OralStatusUpdateMenu);
        oldRegisterMenu(m_BridgeConventionalMenu);
        oldRegisterMenu(m_BridgeAdhesiveMenu);
        oldRegisterMenu(m_PerioUpdateMenu);
        // Each custom menu is registered first, then post-processed with a fresh empty list, and
        // only after that has its ID copied to the static field.
        m_OralStatusUpdateMenu.oldPostReadProcess(cc, new LinkedList<DentalMenuItem>());
        m_BridgeConventionalMenu.oldPostReadProcess(cc, new LinkedList<DentalMenuItem>());
        m_BridgeAdhesiveMenu.oldPostReadProcess(cc, new LinkedList<DentalMenuItem>());
        m_PerioUpdateMenu.oldPostReadProcess(cc, new LinkedList<DentalMenuItem>());
        m_OralStatusUpdateMenuID = m_OralStatusUpdateMenu.getID();
        m_BridgeConventionalMenuID = m_BridgeConventionalMenu.getID();
        m_BridgeAdhesiveMenuID = m_BridgeAdhesiveMenu.getID();
        m_PerioUpdateMenuID = m_PerioUpdateMenu.getID();

		// Non-tab children are skipped. The UI root's oldPostReadProcess runs again after each tab
		// is registered, so it runs once per TabDesc child.
		for(int i=0;i<m_Children.size();++i)
			if (m_Children.get(i) instanceof TabDesc) {
				m_UIRoot.oldRegisterTab((TabDesc)m_Children.get(i));
                m_UIRoot.oldPostReadProcess(cc);
			}
	}

	public void addToExamMenu(DentalMenuItem submenu) {
		// Requires the oral status update menu to be non-null, which means set before this call.
		m_OralStatusUpdateMenu.add(submenu); 
	}

	public void createUserInterface(DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent, boolean inPlanTab) {
		// Builds the components from the UI root, with the three trailing flags fixed to false.
		m_UIRoot.createComponent(dr, fatherDescriptor, fatherComponent, inPlanTab, false, false, false);
	}

	public MenuRoot getMenuRoot() {
		return m_MenuRoot;
	}

	public UIRoot getUIRoot() {
		return m_UIRoot;
	}

    public ClinicalConditionRoot getClinicalConditionRoot() {
        return m_ClinicalConditionRoot;
    }

    public PrecondtionRoot getPreconditionRoot() {
        return m_PreconditionRuleRoot;
    }

    public SelectionRoot getSelectionRoot() {
        return m_SelectionRuleRoot;
    }

}
