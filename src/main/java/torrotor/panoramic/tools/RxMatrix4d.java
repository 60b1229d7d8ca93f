/*
 * Holds a 4x4 matrix of doubles in sixteen public fields named m_rc by row r and column c. It
 * offers in-place inversion and a product of two other matrices stored into this one. invert
 * builds its determinant and every minor from the private det3x3, which expands along its first
 * row through det2x2. The twelve-value and copy constructors both fix the bottom row to 0 0 0 1,
 * so matrices built with them start as affine transforms.
 */
package torrotor.panoramic.tools;

public class RxMatrix4d 
{
	public double	m_00, m_01, m_02, m_03,
					m_10, m_11, m_12, m_13,
					m_20, m_21, m_22, m_23,
					m_30, m_31, m_32, m_33;

	/**
	 * Sets all sixteen entries to 1.0, so the result is not the identity. Its determinant and
	 * every minor are 0, so calling invert on it directly fills the matrix with NaN (0/0).
	 */
	public RxMatrix4d() {
		m_00 = m_01 = m_02 = m_03 = 1.0;
		m_10 = m_11 = m_12 = m_13 = 1.0;
		m_20 = m_21 = m_22 = m_23 = 1.0;
		m_30 = m_31 = m_32 = m_33 = 1.0;
	}	
	
	public RxMatrix4d(	double m00, double m01, double m02, double m03,
						double m10, double m11, double m12, double m13,
						double m20, double m21, double m22, double m23) 
	{
		m_00 = m00; m_01 = m01; m_02 = m02 ; m_03 = m03;
		m_10 = m10; m_11 = m11; m_12 = m12 ;m_13 = m13;
		m_20 = m20; m_21 = m21; m_22 = m22 ;m_23 = m23;
		// With the bottom row fixed to 0 0 0 1, the upper 3x4 block acts as an affine transform.
		m_30 = 0.0; m_31 = 0.0; m_32 = 0.0 ;m_33 = 1.0;
	}
	
	public RxMatrix4d(RxMatrix4d mat) 
	{
		m_00 = mat.m_00; m_01 = mat.m_01; m_02 = mat.m_02; m_03 = mat.m_03;
		m_10 = mat.m_10; m_11 = mat.m_11; m_12 = mat.m_12; m_13 = mat.m_13;
		m_20 = mat.m_20; m_21 = mat.m_21; m_22 = mat.m_22; m_23 = mat.m_23;
		// Only the top three rows are copied; the bottom row of mat is ignored and reset to 0 0 0
		// 1, so a source with any other bottom row is not reproduced.
		m_30 = 0.0; 	 m_31 = 0.0;	  m_32 = 0.0;		m_33 = 1.0;
	}	
	
	public void invert() 
	{
		// Expands along row 0: each entry of row 0 times the minor left after deleting row 0 and
		// that entry's column, with signs + - + -. A zero det makes every division below give
		// Infinity or NaN; nothing checks for it.
		double det = m_00 * det3x3(m_11,m_12,m_13,m_21,m_22,m_23,m_31,m_32,m_33) -
					 m_01 * det3x3(m_10,m_12,m_13,m_20,m_22,m_23,m_30,m_32,m_33) +
					 m_02 * det3x3(m_10,m_11,m_13,m_20,m_21,m_23,m_30,m_31,m_33) -
					 m_03 * det3x3(m_10,m_11,m_12,m_20,m_21,m_22,m_30,m_31,m_32);
		
		// n_rc is the unsigned minor of entry (r,c) over det. All sixteen are computed from the
		// original fields before any field is overwritten, because each minor reads entries that
		// the final assignments replace.
		double n_00 = det3x3(m_11,m_12,m_13,m_21,m_22,m_23,m_31,m_32,m_33) / det;
		double n_01 = det3x3(m_10,m_12,m_13,m_20,m_22,m_23,m_30,m_32,m_33) / det;
		double n_02 = det3x3(m_10,m_11,m_13,m_20,m_21,m_23,m_30,m_31,m_33)	/ det;
		double n_03 = det3x3(m_10,m_11,m_12,m_20,m_21,m_22,m_30,m_31,m_32)	/ det;
		
		double n_10 = det3x3(m_01,m_02,m_03,m_21,m_22,m_23,m_31,m_32,m_33)	/ det;
		double n_11 = det3x3(m_00,m_02,m_03,m_20,m_22,m_23,m_30,m_32,m_33)	/ det;
		double n_12 = det3x3(m_00,m_01,m_03,m_20,m_21,m_23,m_30,m_31,m_33)	/ det;
		double n_13 = det3x3(m_00,m_01,m_02,m_20,m_21,m_22,m_30,m_31,m_32)	/ det;
		
		double n_20 = det3x3(m_01,m_02,m_03,m_11,m_12,m_13,m_31,m_32,m_33)	/ det;
		double n_21 = det3x3(m_00,m_02,m_03,m_10,m_12,m_13,m_30,m_32,m_33)	/ det;
		double n_22 = det3x3(m_00,m_01,m_03,m_10,m_11,m_13,m_30,m_31,m_33)	/ det;
		double n_23 = det3x3(m_00,m_01,m_02,m_10,m_11,m_12,m_30,m_31,m_32)	/ det;
		
		double n_30 = det3x3(m_01,m_02,m_03,m_11,m_12,m_13,m_21,m_22,m_23)	/ det;
		double n_31 = det3x3(m_00,m_02,m_03,m_10,m_12,m_13,m_20,m_22,m_23)	/ det;
		double n_32 = det3x3(m_00,m_01,m_03,m_10,m_11,m_13,m_20,m_21,m_23)	/ det;
		double n_33 = det3x3(m_00,m_01,m_02,m_10,m_11,m_12,m_20,m_21,m_22)	/ det;
		
		// Stores the transposed minors with sign (-1)^(r+c), m_rc = ±n_cr, which is the adjugate
		// over det. Example: for diag(2,2,2,1), det = 8 and n_00 = 4/8, so m_00 becomes 0.5.
		m_00 = n_00;  m_01 = -n_10; m_02 = n_20; m_03 = -n_30;
		m_10 = -n_01;  m_11 = n_11; m_12 = -n_21; m_13 = n_31;
		m_20 = n_02;  m_21 = -n_12; m_22 = n_22; m_23 = -n_32;
		m_30 = -n_03;  m_31 = n_13; m_32 = -n_23; m_33 = n_33;
	}
	
	/**
	 * The parameters shadow the fields, so this works only on the nine values passed.
	 */
	private double det3x3(	double m_00, double m_01, double m_02,
							double m_10, double m_11, double m_12, 
							double m_20, double m_21, double m_22) 
	{
		return m_00*det2x2( m_11, m_12, m_21, m_22 ) - 
			   m_01*det2x2( m_10, m_12, m_20, m_22 ) +
			   m_02*det2x2( m_10, m_11, m_20, m_21 );
	}
	
	private double det2x2( double m_00, double m_01, double m_10, double m_11 ) 
	{
		return m_00*m_11 - m_01*m_10;
	}
	
	/**
	 * Stores A·B into this, each entry being a row of A times a column of B. A and B are read
	 * while this is written, so if this is A or B, later entries use already-replaced values; the
	 * target must be a separate object.
	 */
	public void mul(RxMatrix4d A, RxMatrix4d B ) 
	{
		m_00 = A.m_00 * B.m_00 + A.m_01 * B.m_10 + A.m_02 * B.m_20 + A.m_03 * B.m_30;
		m_01 = A.m_00 * B.m_01 + A.m_01 * B.m_11 + A.m_02 * B.m_21 + A.m_03 * B.m_31;
		m_02 = A.m_00 * B.m_02 + A.m_01 * B.m_12 + A.m_02 * B.m_22 + A.m_03 * B.m_32;
		m_03 = A.m_00 * B.m_03 + A.m_01 * B.m_13 + A.m_02 * B.m_23 + A.m_03 * B.m_33;

		m_10 = A.m_10 * B.m_00 + A.m_11 * B.m_10 + A.m_12 * B.m_20 + A.m_13 * B.m_30;
		m_11 = A.m_10 * B.m_01 + A.m_11 * B.m_11 + A.m_12 * B.m_21 + A.m_13 * B.m_31;
		m_12 = A.m_10 * B.m_02 + A.m_11 * B.m_12 + A.m_12 * B.m_22 + A.m_13 * B.m_32;
		m_13 = A.m_10 * B.m_03 + A.m_11 * B.m_13 + A.m_12 * B.m_23 + A.m_13 * B.m_33;

		m_20 = A.m_20 * B.m_00 + A.m_21 * B.m_10 + A.m_22 * B.m_20 + A.m_23 * B.m_30;
		m_21 = A.m_20 * B.m_01 + A.m_21 * B.m_11 + A.m_22 * B.m_21 + A.m_23 * B.m_31;
		m_22 = A.m_20 * B.m_02 + A.m_21 * B.m_12 + A.m_22 * B.m_22 + A.m_23 * B.m_32;
		m_23 = A.m_20 * B.m_03 + A.m_21 * B.m_13 + A.m_22 * B.m_23 + A.m_23 * B.m_33;

		m_30 = A.m_30 * B.m_00 + A.m_31 * B.m_10 + A.m_32 * B.m_20 + A.m_33 * B.m_30;
		m_31 = A.m_30 * B.m_01 + A.m_31 * B.m_11 + A.m_32 * B.m_21 + A.m_33 * B.m_31;
		m_32 = A.m_30 * B.m_02 + A.m_31 * B.m_12 + A.m_32 * B.m_22 + A.m_33 * B.m_32;
		m_33 = A.m_30 * B.m_03 + A.m_31 * B.m_13 + A.m_32 * B.m_23 + A.m_33 * B.m_33;
	}
	
	/**
	 * Four rows separated by newlines, entries by single spaces, with no trailing newline.
	 */
	public String toString() {
		return String.valueOf(m_00)+" "+String.valueOf(m_01)+" "+String.valueOf(m_02)+" "+String.valueOf(m_03)+"\n"+
			   String.valueOf(m_10)+" "+String.valueOf(m_11)+" "+String.valueOf(m_12)+" "+String.valueOf(m_13)+"\n"+ 
			   String.valueOf(m_20)+" "+String.valueOf(m_21)+" "+String.valueOf(m_22)+" "+String.valueOf(m_23)+"\n"+
			   String.valueOf(m_30)+" "+String.valueOf(m_31)+" "+String.valueOf(m_32)+" "+String.valueOf(m_33);
	}
}
