/*
 * Holds a 3x3 matrix of doubles in public row-major fields, m_rc being row r and column c.
 * Operations work in place: filling with one value, product of two other matrices, inversion,
 * exact comparison and text output.
 */
package torrotor.panoramic.tools;

public class RxMatrix3d {
    public double m_00;
    public double m_01;
    public double m_02;
    public double m_10;
    public double m_11;
    public double m_12;
    public double m_20;
    public double m_21;
    public double m_22;
    
    public RxMatrix3d(){
    }

    public RxMatrix3d(double a00, double a01, double a02, double a10, double a11, double a12, 
    		double a20, double a21, double a22){
        m_00 = a00;
        m_01 = a01;
        m_02 = a02;
        m_10 = a10;
        m_11 = a11;
        m_12 = a12;
        m_20 = a20;
        m_21 = a21;
        m_22 = a22;
    }

    public RxMatrix3d(RxMatrix3d mat){
        m_00 = mat.m_00;
        m_01 = mat.m_01;
        m_02 = mat.m_02;
        m_10 = mat.m_10;
        m_11 = mat.m_11;
        m_12 = mat.m_12;
        m_20 = mat.m_20;
        m_21 = mat.m_21;
        m_22 = mat.m_22;
    }

    
    /**
     * Sets all nine elements to a; nothing is added to the old values.
     */
    public void add(double a){
        m_22 = a;
        m_21 = a;
        m_20 = a;
        m_12 = a;
        m_11 = a;
        m_10 = a;
        m_02 = a;
        m_01 = a;
        m_00 = a;
    }
    
    /**
     * this matrix will be result. A*B
     * @param A
     * @param B
     */
    public void mul(RxMatrix3d A, RxMatrix3d B){
        this.m_00 = A.m_00*B.m_00+A.m_01*B.m_10+A.m_02*B.m_20;
        this.m_01 = A.m_00*B.m_01+A.m_01*B.m_11+A.m_02*B.m_21;
        this.m_02 = A.m_00*B.m_02+A.m_01*B.m_12+A.m_02*B.m_22;
        this.m_10 = A.m_10*B.m_00+A.m_11*B.m_10+A.m_12*B.m_20;
        this.m_11 = A.m_10*B.m_01+A.m_11*B.m_11+A.m_12*B.m_21;
        this.m_12 = A.m_10*B.m_02+A.m_11*B.m_12+A.m_12*B.m_22;
        this.m_20 = A.m_20*B.m_00+A.m_21*B.m_10+A.m_22*B.m_20;  
        this.m_21 = A.m_20*B.m_01+A.m_21*B.m_11+A.m_22*B.m_21;
        this.m_22 = A.m_20*B.m_02+A.m_21*B.m_12+A.m_22*B.m_22;
    }
    
    /**
     * inverse of this matrix (in place)
     */

    public void invert(){
    	// Determinant by cofactor expansion along the first row; if it is zero, every division
    	// yields infinity or NaN instead of throwing.
    	double div = m_00*(m_11*m_22-m_12*m_21)-
    			     m_01*(m_10*m_22-m_12*m_20)+
    			     m_02*(m_10*m_21-m_11*m_20);
    	
    	// Temporaries keep every cofactor computed from the old entries. Example: diagonal 2, 4, 5
    	// gives div 40 and the inverse diagonal 0.5, 0.25, 0.2.
    	double n00 = (m_11*m_22-m_12*m_21)/div;
    	double n01 = (m_02*m_21-m_01*m_22)/div;
    	double n02 = (m_01*m_12-m_02*m_11)/div;
    	double n10 = (m_12*m_20-m_10*m_22)/div;
    	double n11 = (m_00*m_22-m_02*m_20)/div;
    	double n12 = (m_02*m_10-m_00*m_12)/div;
    	double n20 = (m_10*m_21-m_11*m_20)/div;
    	double n21 = (m_01*m_20-m_00*m_21)/div;
    	double n22 = (m_00*m_11-m_01*m_10)/div;

    	m_00 = n00;    	
    	m_01 = n01;
    	m_02 = n02;    	
    	m_10 = n10;
    	m_11 = n11;
    	m_12 = n12;
    	m_20 = n20;
    	m_21 = n21;
    	m_22 = n22;
    }
    
    /**
     * Compares exactly, element by element; it overloads equals(Object), so it runs only when the
     * argument's static type is RxMatrix3d.
     */
    public boolean equals(RxMatrix3d m){
    	boolean theSame = true;
    	if(m_00 != m.m_00) theSame = false;
    	if(m_01 != m.m_01) theSame = false;
    	if(m_02 != m.m_02) theSame = false;
    	if(m_10 != m.m_10) theSame = false;
    	if(m_11 != m.m_11) theSame = false;
    	if(m_12 != m.m_12) theSame = false;
    	if(m_20 != m.m_20) theSame = false;
    	if(m_21 != m.m_21) theSame = false;
    	if(m_22 != m.m_22) theSame = false;
    	return theSame;
    }
    
    @Override
    public String toString(){
    	// Rows go on separate lines, elements are separated by single spaces, and there is no
    	// trailing newline.
    	return m_00+" "+m_01+" "+m_02+"\n"+
    	m_10+" "+m_11+" "+m_12+"\n"+
    	m_20+" "+m_21+" "+m_22;
    }
}
