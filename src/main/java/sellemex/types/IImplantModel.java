package sellemex.types;

/**
 * An implant model placed in a volume (torrotor.implant.ImplantModel), as the cloud sender
 * reads it.
 */
public interface IImplantModel
{
	public String getSourceFile();

	/**
	 * The cloud sender reads the implant together with its source file.
	 */
	public CImplant getImplant();
}
