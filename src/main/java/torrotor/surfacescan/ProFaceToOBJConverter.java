/*
 * Exports a ProFaceImage as three sibling files that share one base name: a PNG texture, an OBJ
 * mesh and an MTL material file. The OBJ file refers to the MTL by name, and the MTL refers to the
 * PNG, so all three must stay in the same directory. Vertices come from a row-major grid; null
 * grid cells are skipped and the remaining vertices are renumbered for the OBJ faces.
 */
package torrotor.surfacescan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;

public class ProFaceToOBJConverter  {

	public static final String OBJ_FILE_EXTENSION = ".OBJ";
	public static final String TEX_FILE_EXTENSION = ".PNG";
	public static final String MAT_FILE_EXTENSION = ".MTL";
	
	
	/**
	 * Each file is written in its own try block, so a failure is logged and the remaining files
	 * are still attempted. The three paths are returned whether or not the writes succeeded.
	 */
	public String[] convert(ProFaceImage pfi, String path, String filenameWithoutExt) 
	{
		Point3d mesh[] = pfi.getMesh();
		int indices[] = pfi.getIndices();

		// Maps a grid index to that vertex's 1-based OBJ number.
		int objIndices[] = new int[mesh.length];
		
		//Save texture image as .PNG
		String texFilename = "";
		try
		{
			texFilename = path + File.separator + filenameWithoutExt + TEX_FILE_EXTENSION;
			// substring(1) drops the dot, giving "PNG" as the ImageIO format name.
			ImageIO.write(pfi.getTexture(), TEX_FILE_EXTENSION.substring(1), new File(texFilename));
			
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("ProFaceToOBJConverter:convert() - Failed to write texture image - " + texFilename + " - " + e.getMessage(), true);
		}
		
		
		//Save OBJ file
		String objFilename = "";
		try
		{
			objFilename = path + File.separator + filenameWithoutExt + OBJ_FILE_EXTENSION;

			FileOutputStream fos = new FileOutputStream(objFilename);
			Writer w = new BufferedWriter(new OutputStreamWriter(fos));
			
			//start writing obj file
			w.write("# Romexis generated OBJ file\n");
			w.write("# www.imaging-vendor.example\n");

			// The material file is named without a path, so it is resolved next to the OBJ file,
			// where this method writes it.
			String mtllibStr = "mtllib " + filenameWithoutExt + MAT_FILE_EXTENSION + "\n";
			w.write(mtllibStr);
			
			//write vertices
			int rows = pfi.getGridHeight();
			int cols = pfi.getGridWidth();
			int counter = 0;
			
			StringBuffer sbVertices = new StringBuffer();
			StringBuffer sbTexture = new StringBuffer();
			
			int index = 0;
			// The index is i*cols+j. For example, with cols=4 and rows=2, cell (i=1, j=2) is index
			// 6 with texture coordinate (0.5, 0.5). Row 0 gets v=1, so the image's top row maps to
			// the top of the texture.
			for (int i=0; i<rows; i++)
			{
				for (int j=0; j<cols; j++)
				{
					index = i*cols+j;
					
					if (mesh[index] != null)
					{
						sbVertices.append("v ");
						sbVertices.append(mesh[index].x);
						sbVertices.append(" ");
						sbVertices.append(mesh[index].y);
						sbVertices.append(" ");
						sbVertices.append(mesh[index].z);
						sbVertices.append("\n");

						sbTexture.append("vt ");
						sbTexture.append((float)j/cols);
						sbTexture.append(" ");
						sbTexture.append((1 - ((float)i/rows)));
						sbTexture.append("\n");
						
						// The counter is incremented before it is stored, so OBJ numbering starts
						// at 1.
						counter++;
						
						//make lookup of OBJ index
						objIndices[index] = counter; 
						
					}
					
				}
				
			}
			
			//write vertices and texturecoordinates
			w.write(sbVertices.toString());
			// vt lines follow the same order as v lines, so each vertex's OBJ number is also its
			// texture number, which allows the a/a face format.
			w.write(sbTexture.toString());


			//clean-up
			sbVertices.delete(0, sbVertices.length());
			sbVertices = null;
			sbTexture.delete(0, sbTexture.length());
			sbTexture = null;
			
			
			//write material name
			w.write("usemtl Material.001_" + filenameWithoutExt + TEX_FILE_EXTENSION + "\n");
			w.write("s off\n");
			
			
			//write faces
			StringBuffer sbFaces = new StringBuffer();
			
			// Each face line is written and the buffer is cleared at once, so the buffer holds
			// only one line at a time.
			for (int i=0; i<indices.length/3; i++)
			{
				
				sbFaces.append("f ");
				sbFaces.append(objIndices[indices[3*i]]);
				sbFaces.append("/");
				sbFaces.append(objIndices[indices[3*i]]);
				sbFaces.append(" ");
				sbFaces.append(objIndices[indices[3*i+1]]); 
				sbFaces.append("/");
				sbFaces.append(objIndices[indices[3*i+1]]);
				sbFaces.append(" ");
				sbFaces.append(objIndices[indices[3*i+2]]);
				sbFaces.append("/");
				sbFaces.append(objIndices[indices[3*i+2]]);
				sbFaces.append("\n");
				w.write(sbFaces.toString());
				sbFaces.delete(0,sbFaces.length());
				
			}

			sbFaces.delete(0, sbFaces.length());
			sbFaces = null;

			//Flush & close .obj file
			w.flush();
			w.close();
		}
		catch(IOException ioe)
		{
			RxLogWriter.writeLogMsg("ProFaceToOBJConverter:convert() - Failed to write .OBJ file - " + objFilename + " - " + ioe.getMessage(), true);	
		}

		
		//Save MAT file
		String matFilename = "";
		try
		{
			matFilename = path + File.separator + filenameWithoutExt + MAT_FILE_EXTENSION;
			FileOutputStream fos = new FileOutputStream(matFilename);
			Writer w = new BufferedWriter(new OutputStreamWriter(fos));
			
			
			//start writing mat file
			w.write("# Romexis generated MTL File: \n");
			w.write("# Material Count: 1\n");

			String newmtlStr = "newmtl Material.001_" + filenameWithoutExt + TEX_FILE_EXTENSION + "\n";
			w.write(newmtlStr);
			w.write("Ns 100.000000\n");
			w.write("Ka 0.000000 0.000000 0.000000\n");
			w.write("Kd 0.640000 0.640000 0.640000\n");
			w.write("Ks 0.500000 0.500000 0.500000\n");
			w.write("Ni 1.000000\n");
			w.write("d 1.000000\n");
			w.write("illum 2\n");

			// Refers to the PNG by bare filename, so it is resolved beside the MTL file.
			String mapKdStr = "map_Kd " + filenameWithoutExt + TEX_FILE_EXTENSION + "\n";
			w.write(mapKdStr);
			
			//Flush & close .MAT file
			w.flush();
			w.close();
		
		}
		catch(IOException ioe)
		{
			RxLogWriter.writeLogMsg("ProFaceToOBJConverter:convert() - Failed to write .MAT file - " + matFilename + " - " + ioe.getMessage(), true);	
		
		}

		String filenames[] = new String[3];
		filenames[0] = path + File.separator + filenameWithoutExt + OBJ_FILE_EXTENSION;
		filenames[1] = path + File.separator + filenameWithoutExt + MAT_FILE_EXTENSION;
		filenames[2] = path + File.separator + filenameWithoutExt + TEX_FILE_EXTENSION;

		return filenames;
	}

	public String getResultFormat()
	{
		return new String("OBJ");
	}

}
