package sellemex.types;

import java.io.Serializable;

/**
 * Which resliced series (axial, coronal, sagittal) of a volume are sent to a DICOM storage AE,
 * each with its range (start, stop), slice distance and slice thickness in millimetres.
 */
public class StorageParameters implements Serializable
{
	/**
	 * Each series runs from start to stop, in millimetres. Distance is the step between slices and
	 * thickness is the depth of each slice. The three series are sent independently, each only if
	 * its flag is set.
	 */
	public boolean m_SendAxial;
	public double m_AxialStart;
	public double m_AxialStop;
	public double m_AxialDistance;
	public double m_AxialThickness;

	public boolean m_SendCoronal;
	public double m_CoronalStart;
	public double m_CoronalStop;
	public double m_CoronalDistance;
	public double m_CoronalThickness;

	public boolean m_SendSagittal;
	public double m_SagittalStart;
	public double m_SagittalStop;
	public double m_SagittalDistance;
	public double m_SagittalThickness;
}
