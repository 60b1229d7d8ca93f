package sellemex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import ralradex.tools.RxLogWriter;

/**
 * Utility class to read files in vox-format.
 *
 */
public class VoxelFileReader implements IVoxelSource
{
	//voxeldata
	protected byte[] m_VoxelData;
	//resolution the voxel data was created with
    protected int m_OrigRes = 400;
    
	protected int m_XSize = 0;
	protected int m_YSize = 0;
	protected int m_ZSize = 0;

	protected int m_ColorR = 0;
	protected int m_ColorG = 0;
	protected int m_ColorB = 0;
	
    //total bytecount
	protected int m_ByteCount = 0;

	//shell size
	protected double m_ShellSize = 0.025;
		
	//Calculated X/Y/Z offsets
	protected double m_VoxelingOffsetX = 0.0;
	protected double m_VoxelingOffsetY = 0.0;
	protected double m_VoxelingOffsetZ = 0.0;

	protected double m_VoxelingScale = 1.0;


	@Override
	public int getVoxelizingRes() {
		return m_OrigRes;
	}

	@Override
	public int getSizeX() {
		return m_XSize;
	}

	@Override
	public int getSizeY() {
		return m_YSize;
	}

	@Override
	public int getSizeZ() {
		return m_ZSize;
	}


	@Override
	public double getVoxelizingOffsetX() {
		return m_VoxelingOffsetX;
	}

	@Override
	public double getVoxelizingOffsetY() {
		return m_VoxelingOffsetY;
	}

	@Override
	public double getVoxelizingOffsetZ() {
		return m_VoxelingOffsetZ;
	}

	@Override
	public double getVoxelingScale() {
		return m_VoxelingScale;
	}

	/**
	 * Parses the 8 header lines and loads the voxel data.
	 * @param data content of the file
	 * @return the voxel data
	 */
	public byte[] load3DData(byte[] data) {
		int i, j;
		int count;
		int index = 0;

		StringTokenizer st;
		StringBuffer sbuf = new StringBuffer();
		String token;
		
		//Read the first 8 lines to get the size needed for reading the voxels
		for (i = 0; i < 8; i++) {
			// The header is read byte by byte up to each '\n'; a byte cast to char keeps only
			// ASCII text intact. If the data ends early, the remaining header lines come out empty
			// and their fields keep their defaults.
			while (index < data.length && (data[index] & 0xff) != '\n') {
				sbuf.append((char)data[index++]);
			}
			
			//originalres
			if(i==1){
				count = 0;
				st = new StringTokenizer(sbuf.toString());
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (count == 1) {
						// A token that is not a number throws NumberFormatException out of
						// load3DData; there is no catch here.
						m_OrigRes = Integer.parseInt(token);
					}
					count++;
				}				
			}
			//number of voxels
			else if(i == 2){
				count = 0;
				st = new StringTokenizer(sbuf.toString());
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (count == 1) {
						m_XSize = Integer.parseInt(token);
					}
					else if (count == 2) {
						m_YSize = Integer.parseInt(token);
					}
					else if (count == 3) {
						m_ZSize = Integer.parseInt(token);
					}
					count++;
				}				
			}
			//shell size
			else if(i == 3){
				count = 0;
				st = new StringTokenizer(sbuf.toString());
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (count == 1) {
					    m_ShellSize = Double.parseDouble(token);
					}
					count++;
				}				
			}
			//Voxeling offset
			else if(i == 4){
				count = 0;
				st = new StringTokenizer(sbuf.toString());
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (count == 1) {
					    m_VoxelingOffsetX = Double.parseDouble(token);
					}
					if (count == 2) {
					    m_VoxelingOffsetY = Double.parseDouble(token);
					}
					if (count == 3) {
					    m_VoxelingOffsetZ = Double.parseDouble(token);
					}
					count++;
				}				
			}
			//voxel scale
			else if(i == 5){
				count = 0;
				st = new StringTokenizer(sbuf.toString());
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (count == 1) {
					    m_VoxelingScale = Double.parseDouble(token);
					}
					count++;
				}				
			}
			//voxel color
			else if(i == 6){
				count = 0;
				st = new StringTokenizer(sbuf.toString());
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (count == 1) {
						m_ColorR = Integer.parseInt(token);
					}
					if (count == 2) {
						m_ColorG = Integer.parseInt(token);
					}
					if (count == 3) {
						m_ColorB = Integer.parseInt(token);
					}
					count++;
				}				
			}
			//total bytecount
			else if(i == 7){
				count = 0;
				st = new StringTokenizer(sbuf.toString());
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					if (count == 1) {
					    m_ByteCount = Integer.parseInt(token);
					}
					count++;
				}				
			}
			
			//empty stringbuffer
			sbuf.delete(0, sbuf.length());
		   // Steps past the '\n' so that the next line, or the voxel bytes after line 7, start on
		   // the following byte.
		   index++;
		}

		//transfer data to voxeldata buffer
		int available = Math.max(0, data.length - index);
		m_VoxelData = new byte[Math.max(0, Math.min(m_ByteCount, available))];

		for (i = index, j = 0; i < data.length && j < m_VoxelData.length; i++, j++) {
			m_VoxelData[j] = data[i];
		}
		return m_VoxelData;
	}

	@Override
	public byte[] getVoxelData() {
		return m_VoxelData;
	}

	/**
	 * Reading a file into an byte array
	 * @param file
	 * @return the filecontent
	 * @throws IOException
	 */
	private byte[] getBytesFromFile(File file) throws IOException {
		// This method is private and is not called anywhere in this class.
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// You cannot create an array using a long type.
		// It needs to be an int type.
		// Before converting to an int type, check
		// to ensure that file is not larger than Integer.MAX_VALUE.
		if (length > Integer.MAX_VALUE) {
			// File is too large
			RxLogWriter.writeLogMsg("VoxFileReader:getBytesFromFile() -  File is too large to process");
			// A file whose length exceeds Integer.MAX_VALUE cannot fit in one array, so it returns
			// null after logging instead of throwing.
			return null;
		}

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than were asked for, so it loops until the array is full or
		// the stream ends (-1).
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			RxLogWriter.writeLogMsg("VoxFileReader:getBytesFromFile() - Could not completely read file "
					+ file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
}
