package torrotor.renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Switch;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3d;

import com.sun.j3d.utils.geometry.Text2D;

import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.Context;

/**
 * Base of the slice-stack volume renderer. It holds the volume and its texture volume, the shared
 * appearance parts of the slice quads and a switch with two ordered groups per axis: child
 * axisIndex[axis][0] draws the slices from the lowest coordinate up, axisIndex[axis][1] from the
 * highest down. The stack shown is the one whose axis points most nearly at the eye, drawn from
 * the far side to the near side.
 */
public abstract class AxisRenderer {

    static final String[] axisStrings = { "X", "Y", "Z" };
    // Direction 0: the eye is on the high side of the axis; 1: on the low side.
    static final String[] dirStrings = { "+", "-" };

    boolean debug = false;

    Volume volume;
    TextureVolume m_TextureVolume;
    boolean reloadNeeded = true;

    /**
     * The Z stack, direction 0, is the starting choice. Nothing shows until eyePtChanged sets the
     * switch.
     */
    int curAxis = 2;
    int curDir = 0;
    /**
     * Maps (axis, direction) to a switch child. The six ordered groups are added in this order in
     * the constructor.
     */
    final int[][] axisIndex = { { 0, 1 }, { 2, 3 }, { 4, 5 } };
    Switch axisSwitch;
    private BranchGroup m_Root;

    // Slices are translucent and ordered by the groups, so they don't write depth.
    boolean dbWriteEnable = false;
    Material m_Material;
    TransparencyAttributes m_TransparencyAttribs;
    PolygonAttributes polygonAttr;
    TextureAttributes texAttr;

    // The four corners (x, y, z) of the slice quad being built.
    double[] quadCoords = new double[12];

    public AxisRenderer(Context context, Volume vol) {
        volume = vol;

        m_Material = new Material();
        m_Material.setLightingEnable(false);

        // Blended at transparency 0. The value can be written so it can change while the scene is
        // live.
        m_TransparencyAttribs = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f);
        m_TransparencyAttribs.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);

        // No culling, so the slices show from both sides of the stack.
        polygonAttr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f);

        texAttr = new TextureAttributes();
        // The texture colour replaces the material colour.
        texAttr.setTextureMode(TextureAttributes.REPLACE);

        // CHILD_NONE draws nothing until a stack is picked.
        axisSwitch = new Switch(Switch.CHILD_NONE);
        axisSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        axisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        axisSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
        // Needed for getLocalToVworld in eyePtChanged.
        axisSwitch.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
        for (int i = 0; i < 6; i++) {
            OrderedGroup group = new OrderedGroup();
            group.setCapability(Group.ALLOW_CHILDREN_READ);
            group.setCapability(Group.ALLOW_CHILDREN_WRITE);
            // The quads of each stack can be replaced while the scene is live.
            group.setCapability(Group.ALLOW_CHILDREN_EXTEND);
            axisSwitch.addChild(group);
        }
        m_Root = new BranchGroup();
        m_Root.setPickable(false);
        m_Root.addChild(axisSwitch);
    }

    /** Hangs the slice stacks under the given group. */
    public void attach(Group group) {
        group.addChild(m_Root);
    }

    /** Removes every slice quad of every stack. */
    void clearData() {
        for (int i = 0; i < axisSwitch.numChildren(); i++) {
            ((Group) axisSwitch.getChild(i)).removeAllChildren();
        }
    }

    /**
     * Picks the stack facing the eye. The eye point is given in world coordinates and is taken
     * into the coordinates of the slices before it is compared with the volume centre.
     */
    public void eyePtChanged(Point3d eyePt) {
        Point3d eye = new Point3d(eyePt);
        // The transform to world can only be read while the switch is live. Before that the eye is
        // used as given.
        if (axisSwitch.isLive()) {
            Transform3D toLocal = new Transform3D();
            axisSwitch.getLocalToVworld(toLocal);
            toLocal.invert();
            toLocal.transform(eye);
        }
        double[] d = {
            eye.x - (volume.minCoord.x + volume.maxCoord.x) / 2,
            eye.y - (volume.minCoord.y + volume.maxCoord.y) / 2,
            eye.z - (volume.minCoord.z + volume.maxCoord.z) / 2 };
        // The axis with the largest offset from the centre wins; ties keep the lower axis.
        int axis = 0;
        for (int i = 1; i < 3; i++) {
            if (Math.abs(d[i]) > Math.abs(d[axis])) {
                axis = i;
            }
        }
        // Eye on the high side (dir 0) means drawing from low to high, that is from far to near.
        int dir = d[axis] >= 0 ? 0 : 1;
        // The last test also fires while the switch still shows CHILD_NONE, so the first call sets
        // a stack even for Z, direction 0.
        if (axis != curAxis || dir != curDir || axisSwitch.getWhichChild() != axisIndex[axis][dir]) {
            curAxis = axis;
            curDir = dir;
            setWhichChild();
        }
    }

    protected void setWhichChild() {
        axisSwitch.setWhichChild(axisIndex[curAxis][curDir]);
    }

    // An X slice spans the volume in y and z; setCurCoordX places it.
    void setCoordsX() {
        setQuad(1, volume.minCoord.y, volume.maxCoord.y, 2, volume.minCoord.z, volume.maxCoord.z);
    }

    void setCoordsY() {
        setQuad(0, volume.minCoord.x, volume.maxCoord.x, 2, volume.minCoord.z, volume.maxCoord.z);
    }

    void setCoordsZ() {
        setQuad(0, volume.minCoord.x, volume.maxCoord.x, 1, volume.minCoord.y, volume.maxCoord.y);
    }

    /**
     * Corners run (aMin,bMin), (aMax,bMin), (aMax,bMax), (aMin,bMax) around the quad. The third
     * coordinate comes from setCurCoord.
     */
    private void setQuad(int a, double aMin, double aMax, int b, double bMin, double bMax) {
        quadCoords[a] = aMin;
        quadCoords[b] = bMin;
        quadCoords[3 + a] = aMax;
        quadCoords[3 + b] = bMin;
        quadCoords[6 + a] = aMax;
        quadCoords[6 + b] = bMax;
        quadCoords[9 + a] = aMin;
        quadCoords[9 + b] = bMax;
    }

    // The slice of index i lies at the centre of its voxel layer.
    void setCurCoordX(double i) {
        // For example, index 0 with xSpace 0.5 lies at 0.25.
        setCurCoord(0, (i + 0.5) * volume.xSpace);
    }

    void setCurCoordY(double i) {
        setCurCoord(1, (i + 0.5) * volume.ySpace);
    }

    void setCurCoordZ(double i) {
        setCurCoord(2, (i + 0.5) * volume.zSpace);
    }

    private void setCurCoord(int axis, double value) {
        for (int v = 0; v < 4; v++) {
            quadCoords[v * 3 + axis] = value;
        }
    }

    /** A text label at the given point, drawn in white and facing the +z direction. */
    public static Node createLabel(String text, float x, float y, float z) {
        Transform3D t = new Transform3D();
        t.setTranslation(new Vector3f(x, y, z));
        TransformGroup group = new TransformGroup(t);
        group.addChild(new Text2D(text, new Color3f(1.0f, 1.0f, 1.0f), "Helvetica", 12, java.awt.Font.PLAIN));
        return group;
    }
}
