/*
 * Exposes a voxel grid: its resolution, x, y and z sizes, offsets, scale and raw byte data.
 */
package sellemex.tools;

public interface IVoxelSource {
	public int getVoxelizingRes();
	public int getSizeX();
	public int getSizeY();
	public int getSizeZ();
	public double getVoxelizingOffsetX();
	public double getVoxelizingOffsetY();
	public double getVoxelizingOffsetZ();
	public double getVoxelingScale();
	public byte[] getVoxelData();
}
