/*
 * Builds and shows a volume rendering as stacks of textured, translucent quads, with one stack per
 * axis and viewing direction, chosen through axisSwitch. The constructor picks a 3D-texture volume
 * when the context's m_HQ flag is set and a 2D-texture volume otherwise. reset swaps between the
 * two kinds, reusing cached instances, and clears the per-axis loaded flags. update reacts to the
 * Transparency and Pseudo attributes and to texture changes by calling reload, which clears the
 * scene data, builds quads for all three axes and then selects the child. setWhichChild builds
 * only the current axis, and only when its quads are missing.
 */
package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture2D;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.ToggleAttr;

public class Axis2DRenderer extends AxisRenderer {

    DoubleAttr m_TransparencyAttr;
    Context m_Context;
    /**
     * Last Transparency value applied; update compares the attribute against it to detect a
     * change.
     */
    float m_Transparency = 1.0f;
    /**
     * Last Pseudo toggle seen; a change forces a reload in update.
     */
    boolean m_Pseudo = false;
    /**
     * Per-axis flags set by loadAxis once that axis's quads are built and cleared by reset;
     * setWhichChild builds an axis only while its flag is false.
     */
    boolean m_XAxisLoaded = false;
    boolean m_YAxisLoaded = false;
    boolean m_ZAxisLoaded = false;

    /**
     * Cached instance of each texture-volume kind, so reset can switch back without creating it
     * again; the constructor sets exactly one of them and reset may set the other.
     */
    Texture2DVolume m_2DTVol = null;
    Texture3DVolume m_3DTVol = null;

    public
    Axis2DRenderer(Context context, Volume vol) {
        super(context, vol);
        m_Context = context;

        // m_HQ selects between a single 3D texture (Texture3DVolume) and per-slice 2D textures
        // (Texture2DVolume); m_TextureVolume always refers to the active one.
        if (context.m_HQ) {
            m_TextureVolume = new Texture3DVolume(vol, this);
            m_3DTVol = (Texture3DVolume) m_TextureVolume;
        } else {
            m_TextureVolume = new Texture2DVolume(vol, this);
            m_2DTVol = (Texture2DVolume) m_TextureVolume;
        }

        // Seeding the last-seen values here makes the first update react only to real changes of
        // these attributes.
        m_Transparency = (float) ((DoubleAttr) m_Context.getAttr("Transparency")).getValue();
        m_Pseudo = ((ToggleAttr) m_Context.getAttr("Pseudo")).getValue();
    }


    protected int m_First = 0;

    public void
    reset() {
        // The active texture volume is reset first, then its kind is made to match the current
        // m_HQ flag; when the kind already matches, nothing is swapped.
        if (m_TextureVolume != null) m_TextureVolume.reset();
        if (m_Context.m_HQ && (m_TextureVolume instanceof Texture2DVolume)) {
            if (m_3DTVol == null) {
                m_TextureVolume = new Texture3DVolume(volume, this);
                m_3DTVol = (Texture3DVolume) m_TextureVolume;
            } else {
                m_TextureVolume = m_3DTVol;
            }
        } else if (!m_Context.m_HQ && (m_TextureVolume instanceof Texture3DVolume)) {
            if (m_2DTVol == null) {
                m_TextureVolume = new Texture2DVolume(volume, this);
                m_2DTVol = (Texture2DVolume) m_TextureVolume;
            } else {
                m_TextureVolume = m_2DTVol;
            }
        }

        // Forces setWhichChild to rebuild each axis's quads on its next call, since the texture
        // volume may have changed.
        m_XAxisLoaded = false;
        m_YAxisLoaded = false;
        m_ZAxisLoaded = false;
    }

    private volatile boolean updating = false;

    void
    update() {
        // The flag only reports reentry; it does not stop a second update from running.
        if (updating) System.out.println("Axis2DRenderer:update already in progress!!!");
        updating = true;
        boolean textchange = Volume.m_TextureDataChanged;
        float currTrans = (float) ((DoubleAttr) m_Context.getAttr("Transparency")).getValue();
        // A transparency change goes through the shared m_TransparencyAttribs, which every slice
        // appearance references, so no reload is needed; the method returns at once and the Pseudo
        // and texture checks wait for the next update call.
        if (currTrans != m_Transparency) {
            m_TextureVolume.volEditId = 1;
            m_TextureVolume.m_Volume.editId = 1;
            m_TransparencyAttribs.setTransparency(currTrans);
            m_Transparency = currTrans;
            updating = false;
            return;
        }
        boolean currPseudo = ((ToggleAttr) m_Context.getAttr("Pseudo")).getValue();
        // Only a Texture3DVolume that reports a change forces a reload here; for a 2D texture
        // volume the result of update leaves reloadNeeded as it was.
        if (m_TextureVolume.update()) {
            if ((m_TextureVolume instanceof Texture3DVolume)) {
                reloadNeeded = true;
            }
        }

        if (currPseudo != m_Pseudo) {
            m_Pseudo = currPseudo;
            reloadNeeded = true;
        }
        // reloadNeeded is inherited state, so it may already be true before this method runs.
        if (reloadNeeded) {
            reload();
        }

        updating = false;
    }

    void
    reload() {
        // clearData runs before the data check, so a volume without data ends with empty groups
        // but still gets its switch child set.
        clearData();
        if (volume.hasData()) {
            if ((m_TextureVolume instanceof Texture3DVolume)) {
                loadQuads();
            } else {
                loadQuads();
            }
        }

        // setWhichChild also makes sure the current axis's texture and quads exist before
        // selecting the child; reloadNeeded is cleared only after that.
        setWhichChild();
        reloadNeeded = false;
    }

    public void
    eyePtChanged(Point3d eyePt) {
        super.eyePtChanged(eyePt);
    }

    protected void
    setWhichChild() {
        if (debug) {
            System.out.println("Displaying axis: " + dirStrings[curDir] +
                    axisStrings[curAxis]);
        }

        // Only the axis being viewed is loaded on demand; here loadTexture gets true, while
        // loadAxis passes false for an axis whose texture is still missing.
        if (curAxis == 0) {
            if (!m_TextureVolume.m_XTexLoaded) m_TextureVolume.loadTexture(0, true);
            if (!m_XAxisLoaded) loadAxis(0);
        }
        if (curAxis == 1) {
            if (!m_TextureVolume.m_YTexLoaded) m_TextureVolume.loadTexture(1, true);
            if (!m_YAxisLoaded) loadAxis(1);
        }
        if (curAxis == 2) {
            if (!m_TextureVolume.m_ZTexLoaded) m_TextureVolume.loadTexture(2, true);
            if (!m_ZAxisLoaded) loadAxis(2);
        }
        // axisIndex maps axis (0 = x, 1 = y, 2 = z) and direction (0 front, 1 back) to a child
        // index of axisSwitch; loadAxis uses the same table to find the OrderedGroups it fills.
        axisSwitch.setWhichChild(axisIndex[curAxis][curDir]);
    }


    //
    // loads the quads of all three axes, advancing the progress bar
    //
    void
    loadQuads() {
    	// Axes are built in z, y, x order with the bar at 90, 93 and 96; each loadAxis call marks
    	// its own axis as loaded.
    	RendererPanel.m_Progress.setValue(90);
        loadAxis(2);
    	RendererPanel.m_Progress.setValue(93);
        loadAxis(1);
    	RendererPanel.m_Progress.setValue(96);
        loadAxis(0);
    }

    Texture2D texture2D = null;
    int[][] texColorMap;


    private void
    loadAxis(int axis) {
        // With xTexSize zero nothing is built and the axis's loaded flag stays false, so
        // setWhichChild tries again on its next call.
        if (volume.xTexSize == 0) {
            return;
        }

        int i;
        int rSize = 0;
        OrderedGroup frontGroup = null, backGroup = null;
        Texture2D[] textures = null;
        TexCoordGeneration tg = null;

        // Creating and setting up tex images, Texture objects
        switch (axis) {
            // Each case gathers the front and back OrderedGroups, the slice count along that axis,
            // the axis's textures and coordinate generation, and sets the base quad coordinates;
            // the texture is loaded here if setWhichChild has not already done so.
            case 0:
                frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[0][0]);
                backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[0][1]);
                rSize = volume.xDim;
                if (!m_TextureVolume.m_XTexLoaded) {
                    m_TextureVolume.loadTexture(0, false);
                }
                textures = m_TextureVolume.xTextures;
                tg = m_TextureVolume.texCoordGenX;
                setCoordsX();
                m_XAxisLoaded = true;
                break;
            case 1:
                frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[1][0]);
                backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[1][1]);
                rSize = volume.yDim;
                if (!m_TextureVolume.m_YTexLoaded) {
                    m_TextureVolume.loadTexture(1, false);
                }
                textures = m_TextureVolume.yTextures;
                tg = m_TextureVolume.texCoordGenY;
                setCoordsY();
                m_YAxisLoaded = true;
                break;
            case 2:
                frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[2][0]);
                backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[2][1]);
                rSize = volume.zDim;
                if (!m_TextureVolume.m_ZTexLoaded) {
                    m_TextureVolume.loadTexture(2, false);
                }
                textures = m_TextureVolume.zTextures;
                tg = m_TextureVolume.texCoordGenZ;
                setCoordsZ();
                m_ZAxisLoaded = true;
                break;
        }


        // LoadTextureBoundary
        float[] texCoords0 = new float[8];
        float s;
        switch (axis) {
            case 0:
                s = volume.xTexGenScale;
                texCoords0[0] = 0.0f;
                texCoords0[1] = 0.0f;
                texCoords0[2] = s;
                texCoords0[3] = 0.0f;
                texCoords0[4] = s;
                texCoords0[5] = s;
                texCoords0[6] = 0.0f;
                texCoords0[7] = s;
                break;
            case 1:
                s = volume.yTexGenScale;
                texCoords0[0] = 0.0f;
                texCoords0[1] = 0.0f;
                texCoords0[2] = 0.0f;
                texCoords0[3] = s;
                texCoords0[4] = s;
                texCoords0[5] = s;
                texCoords0[6] = s;
                texCoords0[7] = 0.0f;
                break;
            case 2:
                s = volume.zTexGenScale;
                texCoords0[0] = 0.0f;
                texCoords0[1] = 0.0f;
                texCoords0[2] = s;
                texCoords0[3] = 0.0f;
                texCoords0[4] = s;
                texCoords0[5] = s;
                texCoords0[6] = 0.0f;
                texCoords0[7] = s;
                break;
        }


        //
        // with scaling, the volume can have nonzero size
        // of just one (big) texture
        //
        int step = 1;
        // Only the middle slice, textures[rSize / 2], is checked, and the array must reach that
        // index. Example: rSize = 100 and textures[50] is 512 x 256, so step = 2 and slices 0, 2,
        // ..., 98 (50 quads) are built; at 256 x 256 all 100 are built.
        if (textures != null && textures.length > 0 && textures[rSize / 2] != null) {
            int th = textures[rSize / 2].getHeight();
            int tw = textures[rSize / 2].getWidth();
            // pass through one-by-one if ok, but
            // skip every other slice if too big
            if (th > 256 || tw > 256) {
                step = 2;
            }
        }

        for (i = 0; i < rSize; i += step) {
            // In general, the following quad coordinates should be scaled
            // to take anisotropic voxels into account
            if (volume.texFactor > 1) {
                switch (axis) {
                    case 0:
                        setCurCoordX((double) i / volume.texFactor);
                        break;
                    case 1:
                        setCurCoordY((double) i / volume.texFactor);
                        break;
                    case 2:
                        setCurCoordZ((double) i / volume.texFactor);
                        break;
                }
            } else {
                switch (axis) {
                    case 0:
                        setCurCoordX(i);
                        break;
                    case 1:
                        setCurCoordY(i);
                        break;
                    case 2:
                        setCurCoordZ(i);
                        break;
                }
            }

            // 2D path: each slice gets its own Appearance holding its own texture textures[i],
            // while the transparency, texture and polygon attributes and the coordinate generation
            // are shared by all slices.
            if (!(m_TextureVolume instanceof Texture3DVolume)) {
                Texture2D tex = textures[i];
                Appearance appearance = new Appearance();
                appearance.setTransparencyAttributes(m_TransparencyAttribs);
                appearance.setTexture(tex);
                appearance.setTextureAttributes(texAttr);
                appearance.setTexCoordGeneration(tg);

                RenderingAttributes renderingAttr = new RenderingAttributes();
                // Depth testing stays on so slices are hidden by opaque geometry in front, but
                // depth writes are off so translucent slices do not hide one another.
                renderingAttr.setDepthBufferEnable(true);
                renderingAttr.setDepthBufferWriteEnable(false);
                appearance.setRenderingAttributes(renderingAttr);

                appearance.setPolygonAttributes(polygonAttr);
                // Creating shapes
                QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);
                // Java 3D copies quadCoords into this QuadArray, so moving quadCoords for the next
                // slice leaves this one in place.
                quadArray.setCoordinates(0, quadCoords);

                // Front and back shapes share one geometry and one appearance.
                Shape3D frontShape = new Shape3D(quadArray, appearance);

                BranchGroup frontShapeGroup = new BranchGroup();
                frontShapeGroup.setPickable(false);
                frontShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
                frontShapeGroup.addChild(frontShape);
                frontShapeGroup.compile();

                // Front slices are appended and back slices inserted at index 0, so the back
                // OrderedGroup holds the same slices in reverse order; an OrderedGroup draws
                // children by index, which gives the opposite drawing order for the opposite
                // viewing direction.
                frontGroup.addChild(frontShapeGroup);

                Shape3D backShape = new Shape3D(quadArray, appearance);
                BranchGroup backShapeGroup = new BranchGroup();
                backShapeGroup.setPickable(false);
                backShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
                backShapeGroup.addChild(backShape);
                backShapeGroup.compile();
                backGroup.insertChild(backShapeGroup, 0);
            } else {
                // 3D path: every slice shares the single 3D texture and its coordinate generation
                // from the Texture3DVolume and also gets m_Material; only the quad position
                // differs between slices.
                Appearance appearance = new Appearance();
                appearance.setMaterial(m_Material);
                appearance.setTransparencyAttributes(m_TransparencyAttribs);
                appearance.setTextureAttributes(texAttr);
                appearance.setTexture(((Texture3DVolume) m_TextureVolume).getTexture());
                appearance.setTexCoordGeneration(((Texture3DVolume) m_TextureVolume).getTexGen());

                // Rendering attributes are set only when depth writes must be disabled; otherwise
                // Java 3D defaults apply.
                if (!dbWriteEnable) {
                    RenderingAttributes renderingAttr = new RenderingAttributes();
                    renderingAttr.setDepthBufferWriteEnable(dbWriteEnable);
                    appearance.setRenderingAttributes(renderingAttr);
                }
                appearance.setPolygonAttributes(polygonAttr);
                // Creating shapes

                QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);

                quadArray.setCoordinates(0, quadCoords);

                Shape3D frontShape = new Shape3D(quadArray, appearance);

                // Unlike the 2D path, these branch groups are not compiled before being added.
                BranchGroup frontShapeGroup = new BranchGroup();
                frontShapeGroup.setPickable(false);
                frontShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
                frontShapeGroup.addChild(frontShape);

                frontGroup.addChild(frontShapeGroup);
                Shape3D backShape = new Shape3D(quadArray, appearance);
                BranchGroup backShapeGroup = new BranchGroup();
                backShapeGroup.setPickable(false);
                backShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
                backShapeGroup.addChild(backShape);
                backGroup.insertChild(backShapeGroup, 0);
            }
        }
    }
}
