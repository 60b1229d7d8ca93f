/*
 * Wraps a stored image operation with an operation code and a list of typed numeric parameters.
 * Together these describe one processing step, such as contrast, levels or a filter, which can be
 * copied and rescaled. Every typed getter and setter goes through setParam, which appends to the
 * list, and getParam, which reads the last entry of that type. cloneImageOp gives the copy its own
 * parameter list, and scaleParams changes contrast and brightness in place.
 */
package sellemex.types;

import java.util.LinkedList;

import sellemex.typesg.ImageOpParam;
import sellemex.typesg.ImageOperation;

public class CImageOp extends ImageOperation
{
	/**
	 * Operation codes passed to setOperationCode; OP_NONE is the only negative one.
	 */
	public static final int OP_NONE=-1;
	public static final int OP_CONTRAST=1;
	public static final int OP_LEVELS=2;
	public static final int OP_EMBOSS=3;
	public static final int OP_INVERT=4;
	public static final int OP_EQUALIZE=5;
	public static final int OP_LOWPASS=6;
	public static final int OP_GRADIENT=7;
	public static final int OP_MEDIAN=8;
	public static final int OP_UNSHARP_MASK=9;
	public static final int OP_OPT_CONTRAST=10;
	public static final int OP_OPT_FOR_DIAG=11;
	public static final int OP_CEPH_FILTER=12;
	public static final int OP_LOCAL_CONTRAST=13;
	public static final int ROI_WHOLE_IMAGE=0;
	
	
	/**
	 * Bounds for filter radius, filter amount and gamma; nothing in this class clamps stored
	 * values to them.
	 */
	public static final double MIN_RADIUS=1.0;
	public static final double MAX_RADIUS=9.0;
	public static final double MIN_AMOUNT=1.01;
	public static final double MAX_AMOUNT=3.0;
	public static final double GAMMA_MIN=0.15;
	public static final double GAMMA_MAX=2.0;
	public static final double GAMMA_DEFAULT=1.0;
	
	/**
	 * Type keys stored in each ImageOpParam; each typed accessor below reads and writes exactly
	 * one of these keys.
	 */
	public static final int PARAM_CONTRAST=1;
	public static final int PARAM_BRIGHTNESS=2;
	public static final int PARAM_GAMMA=3;
	public static final int PARAM_MIN_VALUE=4;
	public static final int PARAM_MAX_VALUE=5;
	public static final int PARAM_FILTER_RADIUS=6;
	public static final int PARAM_FILTER_AMOUNT=7;
	public static final int PARAM_CEPH_EDGE_LIMIT=8;
	public static final int PARAM_CEPH_GAMMA=9;
	public static final int PARAM_CEPH_WEDGE_LEFT=10;
	public static final int PARAM_CEPH_WEDGE_RIGHT=11;
	public static final int PARAM_CEPH_LEFT=12;

	
	/**
	 * Null until a parameter is set or a list is passed in; getParam treats null as having no
	 * parameters.
	 */
	private LinkedList<ImageOpParam> m_OpParams;
	
	public CImageOp(ImageOperation imageOp)
	{
		super(imageOp);
	}
	public CImageOp(ImageOperation imageOp, LinkedList<ImageOpParam> params)
	{
		super(imageOp);
		// The caller's list is kept by reference, so later changes to it show up here.
		m_OpParams=params;
	}
	public CImageOp(int imageID, int opCode)
	{
		setImageID(imageID);
		setOperationCode(opCode);
	}
	public CImageOp(int opCode)
	{
		setOperationCode(opCode);
	}
	public CImageOp(int opCode, CAnnotation roi)
	{
		setOperationCode(opCode);
		if (roi!=null)
			setAnnotationNumber(roi.getAnnotation().getAnnotationID());
	}
	
	
	public CImageOp cloneImageOp()
	{
		// Builds the base part from this object, then fills a new list with a new ImageOpParam
		// made from each entry, so the clone does not share this list; a null list stays null in
		// the clone.
		CImageOp cimageOp=new CImageOp(this);
		if (m_OpParams!=null)
		{
			LinkedList<ImageOpParam> opParams=new LinkedList<ImageOpParam>();
			for (ImageOpParam opParam:m_OpParams)
			{
				opParams.add(new ImageOpParam(opParam));
			}
			cimageOp.m_OpParams=opParams;
		}
		return cimageOp;
	}
	
	public void scaleParams(double scale)
	{
		if (m_OpParams!=null)
		{
			for (ImageOpParam param:m_OpParams)
			{
				// Only contrast and brightness are scaled, and every entry of those types is
				// multiplied: contrast 40 with scale 0.5 becomes 20.0, while gamma is left as it
				// was.
				if (param.getParamType()==PARAM_CONTRAST ||
					param.getParamType()==PARAM_BRIGHTNESS)//TODO other supported params for scaling?
				{
					double value=param.getParamValue()*scale;
					param.setParamValue(value);
				}
			}
		}
	}
	public LinkedList<ImageOpParam> getOpParams()
	{
		return m_OpParams;
	}
	
	
	public int getContrast()
	{
		// The cast truncates the stored double, so 2.7 reads back as 2; an unset contrast reads as
		// 0.
		return (int)getParam(PARAM_CONTRAST);
	}
	public int getBrightness()
	{
		return (int)getParam(PARAM_BRIGHTNESS);
	}
	public void setContrast(int contrast)
	{
		setParam(PARAM_CONTRAST, contrast);
	}
	public void setBrightness(int brightness)
	{
		setParam(PARAM_BRIGHTNESS, brightness);
	}
	
	
	public int getMinVal()
	{
		return (int)getParam(PARAM_MIN_VALUE);
	}
	public void setMinVal(int minVal)
	{
		setParam(PARAM_MIN_VALUE,minVal);
	}
	
	public int getMaxVal()
	{
		return (int)getParam(PARAM_MAX_VALUE);
	}
	public void setMaxVal(int maxVal)
	{
		setParam(PARAM_MAX_VALUE,maxVal);
	}
	/**
	 * Returns 0.0, not GAMMA_DEFAULT, when no gamma entry exists.
	 */
	public double getGamma()
	{
		return getParam(PARAM_GAMMA);
	}
	public void setGamma(double gamma)
	{
		setParam(PARAM_GAMMA,gamma);
	}
	public double getFilterRadius()
	{
		return getParam(PARAM_FILTER_RADIUS);
	}
	public void setFilterRadius(int radius)
	{
		setParam(PARAM_FILTER_RADIUS,radius);
	}
	public double getFilterAmount()
	{
		return getParam(PARAM_FILTER_AMOUNT);
	}
	public void setFilterAmount(double dAmount)
	{
		setParam(PARAM_FILTER_AMOUNT,dAmount);
	}	
	public int getCephEdgeLimit()
	{
		return (int)getParam(PARAM_CEPH_EDGE_LIMIT);
	}
	public void setCephEdgeLimit(int limit)
	{
		setParam(PARAM_CEPH_EDGE_LIMIT,limit);
	}	
	public double getCephGamma()
	{
		return getParam(PARAM_CEPH_GAMMA);
	}
	public void setCephGamma(double dGamma)
	{
		setParam(PARAM_CEPH_GAMMA,dGamma);
	}
	public int getCephWedgeLeft()
	{
		return (int)getParam(PARAM_CEPH_WEDGE_LEFT);
	}
	public void setCephWedgeLeft(int nValue)
	{
		setParam(PARAM_CEPH_WEDGE_LEFT,nValue);
	}
	public int getCephWedgeRight()
	{
		return (int)getParam(PARAM_CEPH_WEDGE_RIGHT);
	}
	public void setCephWedgeRight(int nValue)
	{
		setParam(PARAM_CEPH_WEDGE_RIGHT,nValue);
	}
	public boolean getCephLeft()
	{
		// setCephLeft stores 1 or 0; any other stored value reads as false.
		return ((int)getParam(PARAM_CEPH_LEFT)==1);
	}
	public void setCephLeft(boolean bValue)
	{
		setParam(PARAM_CEPH_LEFT,(bValue==true)?1:0);
	}	
	/**
	 * Always appends a new entry, even when one of the same type exists, so the list grows with
	 * each call and can hold several values per type.
	 */
	public void setParam(int paramType, double value)
	{
		if (m_OpParams==null)
		{
			m_OpParams=new LinkedList<ImageOpParam>();
		}
		ImageOpParam opParam=new ImageOpParam();
		opParam.setParamType(paramType);
		opParam.setParamValue(value);
		m_OpParams.add(opParam);
	}
	
	private double getParam(int paramType)
	{
		double value=0.0;
		if (m_OpParams!=null)
		{
			// Scans the whole list without stopping, so the last entry of the type wins: after
			// setting gamma to 1.0 and then to 0.5, this returns 0.5. A type with no entry gives
			// 0.0.
			for (ImageOpParam param:m_OpParams)
			{
				if (param.getParamType()==paramType)
				{
					value=param.getParamValue();
				}
			}
		}
		return value;
	}
}
