/*
 * Stores the settings of one rendering preset as a serializable bundle of fields that start at
 * fixed defaults. The two pseudo-color arrays are filled from PseudoColors when each instance is
 * created. The setters store the given value or array reference itself, so a caller who later
 * changes an array also changes the preset. valuesToString reports only five of the settings.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import sellemex.tools.PseudoColors;

/**
 * A class to store the settings of a rendering preset.
 */
public class RendPreset implements Serializable {

    /** The serialVersionUID for this serializable class. */
    private static final long serialVersionUID = 1L;
    public String m_Name;
    BufferedImage bi;
    int mode;
    boolean smoothing = false;
    int threshold = 1200;
    int brightness = 2000;
    int contrast = 3000;
    double gamma = 1.00d;
    int transparency = 2;
    boolean overlay = false;
    int threshold2 = -1;
    int transparency2 = 0;
    Color overlay_color;
    boolean voibox = false;
    boolean xplane = false, yplane = false, zplane = false;
    boolean hidelines = false;
    boolean perspective = false;
    boolean builtin = true;
    /**
     * Each new preset calls PseudoColors for its own default point and color arrays rather than
     * sharing one static array.
     */
    Point2D pointArray[] = PseudoColors.getDefaultPseudoPointsFor3D();
    Color colorArray[] = PseudoColors.getDefaultPseudoColors();

    public String getName() {
        return m_Name;
    }

    public void setName(String name) {
        m_Name = name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setPoints(double[] points) {
        // Keeps the caller's array, not a copy.
        this.points = points;
    }

    public double[] getPoints() {
        return points;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getContrast() {
        return contrast;
    }

    public Color[] getColorArray() {
        return colorArray;
    }

    public void setColorArray(Color colorArray[]) {
        this.colorArray = colorArray;
    }

    public boolean getSmoothing() {
        return smoothing;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public double getGamma() {
        return gamma;
    }

    public void setGamma(double gamma) {
        this.gamma = gamma;
    }

    public boolean getBuiltin() {
        return builtin;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }

    /**
     * Declared without a value, so getPoints returns null until setPoints is called.
     */
    double points[];

    public String valuesToString() {
        // With the defaults and mode never set (int default 0) this yields "mode: 0, B: 2000, C:
        // 3000 T: 1200 Tran: 2  " with two trailing spaces; gamma, smoothing and the colors are
        // left out.
        String str = String.format("mode: %d, B: %d, C: %d T: %d Tran: %d  ",
            this.getMode(),
            this.getBrightness(),
            this.getContrast(),
            this.getThreshold(),
            this.getTransparency());

        return str;
    }

}
