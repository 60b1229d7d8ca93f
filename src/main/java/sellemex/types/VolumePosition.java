/*
 * Mutable holder for a volume's pixel size, XYZ size and position, plus jaw and program settings;
 * toString prints only the position, the size and the pixel size.
 */
package sellemex.types;

public class VolumePosition {
	
	public double pixelSize;
	public int sizeX;
	public int sizeY;
	public int sizeZ;
	public int posX;
	public int posY;
	public int posZ;

	public int jawShape;
	public int jawSize;

	public int program;
	public int programMain;
	public int programSub;
	public int magnification;
	
	@Override
	public String toString()
	{
		String str = String.format("VolumePosition: POS(%d,%d,%d) SIZE(%d,%d,%d) Pixel:%fmm",
				posX, posY, posZ,
				sizeX, sizeY, sizeZ,
				pixelSize);
		return str;
	}
}
