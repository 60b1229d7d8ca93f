/*
 * Stores a 3x3 matrix in nine public fields m_rc (row r, column c) and builds rotation matrices
 * for column vectors. transform returns a new Vector3d equal to this matrix times its input. rotX,
 * rotY, rotZ and rotate each overwrite all nine entries, so the last one called fully defines the
 * matrix rather than composing with it. invert replaces the matrix in place with its inverse.
 */
package torrotor.panoramic.tools;

import javax.vecmath.Vector3d;

public class RxMatrixImplant {

    public double m_00, m_01, m_02,
            m_10, m_11, m_12,
            m_20, m_21, m_22;

    /**
     * All entries stay 0.0, giving the zero matrix rather than the identity.
     */
    public RxMatrixImplant() {

    }

    public RxMatrixImplant(double m_00, double m_01, double m_02,
            double m_10, double m_11, double m_12,
            double m_20, double m_21, double m_22) {

        this.m_00 = m_00;
        this.m_01 = m_01;
        this.m_02 = m_02;
        this.m_10 = m_10;
        this.m_11 = m_11;
        this.m_12 = m_12;
        this.m_20 = m_20;
        this.m_21 = m_21;
        this.m_22 = m_22;
    }

    /**
     * Despite the name, assigns val to all nine entries and discards the previous contents.
     */
    public void add(double val) {
        m_22 = val;
        m_21 = val;
        m_20 = val;

        m_12 = val;
        m_11 = val;
        m_10 = val;

        m_02 = val;
        m_01 = val;
        m_00 = val;
    }

    /**
     * Rotates by a radians, right-handed, on column vectors: with a = π/2, transform maps (0,1,0)
     * to (0,0,1).
     */
    public void rotX(double a) {
        // rotation about the X axis. 
        m_00 = 1;
        m_20 = 0;
        m_10 = 0;
        m_02 = 0;
        m_01 = 0;
        m_11 = Math.cos(a);
        m_12 = -Math.sin(a);
        m_21 = Math.sin(a);
        m_22 = Math.cos(a);
    }

    /**
     * The sine signs sit opposite to rotX and rotZ (m_02 = +sin, m_20 = -sin), so a = π/2 maps
     * (0,0,1) to (1,0,0).
     */
    public void rotY(double a) {
        // rotation about the Y axis.
        m_11 = 1;
        m_21 = 0;
        m_12 = 0;
        m_10 = 0;
        m_01 = 0;
        m_00 = Math.cos(a);
        m_02 = Math.sin(a);
        m_20 = -Math.sin(a);
        m_22 = Math.cos(a);
    }

    /**
     * With a = π/2, (1,0,0) maps to (0,1,0).
     */
    public void rotZ(double a) {
        // rotation about the Z axis.
        m_22 = 1;
        m_12 = 0;
        m_02 = 0;
        m_21 = 0;
        m_20 = 0;
        m_00 = Math.cos(a);
        m_01 = -Math.sin(a);
        m_10 = Math.sin(a);
        m_11 = Math.cos(a);
    }

    /**
     * svec is read as a column vector and left unchanged; each call returns a fresh vector.
     */
    public Vector3d transform(Vector3d svec) {
        Vector3d rvec = new Vector3d();
        rvec.x = this.m_00 * svec.x
                + this.m_01 * svec.y
                + this.m_02 * svec.z;
        rvec.y = this.m_10 * svec.x
                + this.m_11 * svec.y
                + this.m_12 * svec.z;
        rvec.z = this.m_20 * svec.x
                + this.m_21 * svec.y
                + this.m_22 * svec.z;


        return rvec;
    }

    /**
     * Angles are in radians. The entries equal Ry(heading)·Rz(attitude)·Rx(bank) as rotY, rotZ and
     * rotX build them, so a vector turns by bank about X first, then attitude about Z, then
     * heading about Y. Example: all zero gives the identity, and attitude = π/2 alone sets m_10 =
     * 1, sending (1,0,0) to (0,1,0).
     */
    final public void rotate(double heading, double attitude, double bank) {
        double ch = Math.cos(heading);
        double sh = Math.sin(heading);

        double ca = Math.cos(attitude);
        double sa = Math.sin(attitude);

        double cb = Math.cos(bank);
        double sb = Math.sin(bank);

        this.m_00 = ch * ca;
        this.m_01 = sh * sb - ch * sa * cb;
        this.m_02 = ch * sa * sb + sh * cb;
        this.m_10 = sa;
        this.m_11 = ca * cb;
        this.m_12 = -ca * sb;
        this.m_20 = -sh * ca;
        this.m_21 = sh * sa * cb + ch * sb;
        this.m_22 = -sh * sa * sb + ch * cb;
    }

    public void invert() {
        // Determinant by expansion along row 0; if it is 0, every n_rc below becomes Infinity or
        // NaN, with no check.
        double div = m_00 * (m_11 * m_22 - m_12 * m_21)
                - m_01 * (m_10 * m_22 - m_12 * m_20)
                + m_02 * (m_10 * m_21 - m_11 * m_20);

        // n_rc is the adjugate entry (the cofactor of (c,r)) over the determinant. All nine are
        // computed before any field changes, since each reads several originals.
        double n_00 = (m_11 * m_22 - m_12 * m_21) / div;
        double n_01 = (m_02 * m_21 - m_01 * m_22) / div;
        double n_02 = (m_01 * m_12 - m_02 * m_11) / div;

        double n_10 = (m_12 * m_20 - m_10 * m_22) / div;
        double n_11 = (m_00 * m_22 - m_02 * m_20) / div;
        double n_12 = (m_02 * m_10 - m_00 * m_12) / div;

        double n_20 = (m_10 * m_21 - m_11 * m_20) / div;
        double n_21 = (m_01 * m_20 - m_00 * m_21) / div;
        double n_22 = (m_00 * m_11 - m_01 * m_10) / div;

        m_00 = n_00;
        m_01 = n_01;
        m_02 = n_02;

        m_10 = n_10;
        m_11 = n_11;
        m_12 = n_12;

        m_20 = n_20;
        m_21 = n_21;
        m_22 = n_22;
    }

    public String toString() {
        return String.valueOf(m_00) + " " + String.valueOf(m_01) + " " + String.valueOf(m_02) + "\n"
                + String.valueOf(m_10) + " " + String.valueOf(m_11) + " " + String.valueOf(m_12) + "\n"
                + String.valueOf(m_20) + " " + String.valueOf(m_21) + " " + String.valueOf(m_22);
    }
}
