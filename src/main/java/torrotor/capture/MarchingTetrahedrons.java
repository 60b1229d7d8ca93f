/*
 * Turns a 3D grid of solid or empty voxels into a triangle list. Each grid cell is split into six
 * tetrahedra, and each tetrahedron is cut on the edges whose two corners differ. generateVertices
 * walks the cells, hands four corners per tetrahedron to marchingTetrahedrons, and gathers rows of
 * six floats whose last three hold a position. normalizeVertices takes those rows three at a time
 * and writes each triangle's face normal into the first three floats, and arrayizeVertices
 * flattens the rows with a stride of six. initGame fills the shared field with random solid cells,
 * and marchingTetrahedrons_dens places points by corner density instead of at edge midpoints.
 */
package torrotor.capture;

import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

public class MarchingTetrahedrons {

    /**
     * Edge length of the cubic field that initGame builds: 25 gives 25 x 25 x 25 = 15625 voxels.
     * The random fill ranges in initGame reach index 17, so this must stay above that.
     */
    final int __MAPSIZE__ = 25;

    /**
     * One grid sample. material decides every cut, density is read only by
     * marchingTetrahedrons_dens, and x, y and z give the position from which every emitted point
     * is blended. Voxel is an inner, non-static class, so each one is created through an instance
     * of the enclosing class, as the instance methods here do with new Voxel().
     */
    public class Voxel {
      /**
       * Rounded weight set by getVoxel. marchingTetrahedrons_dens maps it through 1 - density /
       * 100, so values from 0 to 100 keep each edge weight within 0 to 1.
       */
      int density;
      /**
       * Zero means empty and any other value means solid. Only how many corners are nonzero, and
       * which ones, selects the cut.
       */
      int material;
      /**
       * Position of the sample. Each output point is a midpoint or weighted blend of two corners'
       * positions, so these values set the mesh's coordinates.
       */
      float x, y, z;
    }
    
    /**
     * Builds a voxel from a point whose coordinates were scaled by a weight w, dividing the weight
     * back out when it is positive. Example: p = (4, 6, 8), w = 2 and thres = 1.5 give position
     * (2, 3, 4), material 1 because 2 >= 1.5, and density (int)(2.5) = 2. With w at zero or below,
     * the coordinates are copied unchanged, and material and density keep their default of zero,
     * so the voxel is empty.
     */
    public Voxel getVoxel(Point4d p, float w, float thres) {
        Voxel v = new Voxel();
        if (w > 0) {
            // The double coordinate is narrowed to float first, so the division is done in float.
            v.x = (float) p.x / w;
            v.y = (float) p.y / w;
            v.z = (float) p.z / w;
            // The threshold is tested only inside the positive branch, so no threshold value can
            // make a voxel with w <= 0 solid.
            if (w >= thres) {
                v.material = 1;
            }
            // Adding 0.5 before the int cast rounds a positive weight to the nearest whole number,
            // with halves going up: 2.49 gives 2 and 2.5 gives 3.
            v.density = (int) (w + 0.5f);
        } else {
            v.x = (float) p.x;
            v.y = (float) p.y;
            v.z = (float) p.z;
        }
        
        return v;
    }

    // MarchingTetrahedrons function - call for creating mesh out of volumetric data
    // This method determines where the mesh plane (which will be defined 3 x,y,z coords in memory) will land
    int marchingTetrahedrons(Voxel v0, Voxel v1, Voxel v2, Voxel v3, float verts[][], int size, int current, int index) {
        // cubeIndex counts the solid corners (0 to 4) instead of forming a bit mask, and the
        // branches inside each case then test the corners in a fixed order to learn which ones are
        // solid. Each call appends 0, 3 or 6 rows starting at row current, writing only columns 3
        // to 5 of each, and returns the next free row. verts must have room for current + 6 rows
        // of at least six floats; generateVertices makes sure of this by growing its list before
        // each cell.
        int cubeIndex = 0;

        // catch border case
        if (v0 == null && v1 == null && v2 == null && v3 == null) {
            // With no corner present, the tetrahedron lies wholly outside the field, so nothing is
            // written and the write position comes back unchanged.
            return current;
        }

        // A missing corner is replaced by a new empty voxel (material 0, density 0) placed at a
        // present corner's position, so the case logic below can read all four corners. Example:
        // v0 missing and v1 present at (3, 4, 5) makes v0 an empty voxel at (3, 4, 5); if v1 is
        // solid, the midpoint of the v0-v1 edge is (3, 4, 5) itself.
        if (v0 == null) {
            v0 = new Voxel();
            if (v1 != null) {
                v0.x = v1.x;
                v0.y = v1.y;
                v0.z = v1.z;
            } else {
                if (v2 != null) {
                    v0.x = v2.x;
                    v0.y = v2.y;
                    v0.z = v2.z;
                } else {
                    if (v3 != null) {
                        v0.x = v3.x;
                        v0.y = v3.y;
                        v0.z = v3.z;
                    }
                }
            }
        }

        // v0 is never null by this point, because the block above either kept it or built it, so a
        // missing v1 takes v0's position.
        if (v1 == null) {
            v1 = new Voxel();
            if (v0 != null) {
                v1.x = v0.x;
                v1.y = v0.y;
                v1.z = v0.z;
            } else {
                if (v2 != null) {
                    v1.x = v2.x;
                    v1.y = v2.y;
                    v1.z = v2.z;
                } else {
                    if (v3 != null) {
                        v1.x = v3.x;
                        v1.y = v3.y;
                        v1.z = v3.z;
                    }
                }
            }
        }

        // v1 is likewise set by now, so a missing v2 copies v1's position.
        if (v2 == null) {
            v2 = new Voxel();
            if (v1 != null) {
                v2.x = v1.x;
                v2.y = v1.y;
                v2.z = v1.z;
            } else {
                if (v0 != null) {
                    v2.x = v0.x;
                    v2.y = v0.y;
                    v2.z = v0.z;
                } else {
                    if (v3 != null) {
                        v2.x = v3.x;
                        v2.y = v3.y;
                        v2.z = v3.z;
                    }
                }
            }
        }

        // A missing v3 also copies v1's position. The order of these four blocks matters, because
        // each later block reads corners that an earlier block may have just built.
        if (v3 == null) {
            v3 = new Voxel();
            if (v1 != null) {
                v3.x = v1.x;
                v3.y = v1.y;
                v3.z = v1.z;
            } else {
                if (v2 != null) {
                    v3.x = v2.x;
                    v3.y = v2.y;
                    v3.z = v2.z;
                } else {
                    if (v0 != null) {
                        v3.x = v0.x;
                        v3.y = v0.y;
                        v3.z = v0.z;
                    }
                }
            }
        }

        // Only the number of solid corners is taken here; which corners they are is settled inside
        // each case.
        if (v0.material != 0)
        {
            cubeIndex++;
        }
        if (v1.material != 0)
        {
            cubeIndex++;
        }
        if (v2.material != 0)
        {
            cubeIndex++;
        }
        if (v3.material != 0)
        {
            cubeIndex++;
        }

        // When all four corners are solid, cubeIndex is 4 and matches no case, so, as with case 0,
        // nothing is written: a tetrahedron with no change between solid and empty has no surface
        // through it.
        switch (cubeIndex)
        {
            case 0:
                break;
            // Exactly one solid corner gives one triangle through the midpoints of the three edges
            // leaving that corner. The branches test v0 to v3 in turn, and since only one corner
            // is solid, exactly one branch runs.
            case 1:

                // if only one is 1
                if (v0.material != 0)
                {
                    // Tetrahedra 1, 3, 4 and 6 get the points in the order v0-v3, v0-v2, v0-v1,
                    // and tetrahedra 2 and 5 get them reversed below, which flips the winding and
                    // so the sign of the normal that calcNormal takes from it. Example: solid v0
                    // at (0,0,0), with v1 at (2,0,0), v2 at (0,2,0) and v3 at (0,0,2), gives
                    // (0,0,1), (0,1,0), (1,0,0), for which calcNormal yields (-1,-1,-1)/√3,
                    // pointing toward the solid corner.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        // Adding the two coordinates and halving gives the edge midpoint: corners
                        // at x = 0 and x = 2 give 1.
                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;
                    }

                    // Index 2 and 5 write the same three midpoints in reverse order. An index
                    // outside 1 to 6 matches neither test in any branch and writes nothing.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;
                    }
                }
                else if (v1.material != 0)
                {
                    // With v1 as the lone solid corner, the cut edges are v0-v1, v1-v3 and v1-v2.
                    // Tetrahedra 2 and 5 take them in that order, and 1, 3, 4 and 6 take the
                    // reverse at the next test.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;
                    }
                    // Reverse of the order above, v1-v2, v1-v3, v0-v1, so these four tetrahedra
                    // get the opposite winding.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;
                    }
                }
                else if (v2.material != 0)
                {
                    // With v2 as the lone solid corner, the cut edges are v0-v2, v1-v2 and v2-v3,
                    // in that order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;
                    }

                    // Same three midpoints reversed, v2-v3, v1-v2, v0-v2, for the other four
                    // tetrahedra.
                    if (index == 3 || index == 1 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;
                    }
                }
                else if (v3.material != 0)
                {
                    // With v3 as the lone solid corner, the cut edges are v0-v3, v3-v2 and v3-v1
                    // for tetrahedra 2 and 5; the next block reverses them.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v2.x) / 2);
                        verts[current][4] = ((v3.y + v2.y) / 2);
                        verts[current][5] = ((v3.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v1.x) / 2);
                        verts[current][4] = ((v3.y + v1.y) / 2);
                        verts[current][5] = ((v3.z + v1.z) / 2);
                        current++;
                    }

                    // Reverse order, v3-v1, v3-v2, v0-v3, for tetrahedra 1, 3, 4 and 6.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v3.x + v1.x) / 2);
                        verts[current][4] = ((v3.y + v1.y) / 2);
                        verts[current][5] = ((v3.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v2.x) / 2);
                        verts[current][4] = ((v3.y + v2.y) / 2);
                        verts[current][5] = ((v3.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;
                    }
                }
                break;

            // With two solid corners, the four edges that join a solid corner to an empty one are
            // cut. Their four points form a quad, written as two triangles in six rows that share
            // two points. The six branches cover every pair of corners, so exactly one runs.
            case 2:
                // if two is 1
                if (v0.material != 0 && v3.material != 0)
                {
                    // v0 and v3 solid: the cut points are A = v0-v1, B = v0-v2, C = v1-v3 and D =
                    // v2-v3. Tetrahedra 2 and 5 get the triangles (A, B, C) and (C, B, D), which
                    // share the edge B-C. C is written once as v3 + v1 and once as v1 + v3; float
                    // addition gives the same midpoint either way.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v1.x) / 2);
                        verts[current][4] = ((v3.y + v1.y) / 2);
                        verts[current][5] = ((v3.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v0.x) / 2);
                        verts[current][4] = ((v2.y + v0.y) / 2);
                        verts[current][5] = ((v2.z + v0.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v2.x) / 2);
                        verts[current][4] = ((v3.y + v2.y) / 2);
                        verts[current][5] = ((v3.z + v2.z) / 2);
                        current++;
                    }

                    // The same two triangles with each one reversed, (C, B, A) and (D, B, C), so
                    // tetrahedra 1, 3, 4 and 6 get the opposite winding.
                    if (index == 4 || index == 1 || index == 3 || index == 6)
                    {
                        verts[current][3] = ((v3.x + v1.x) / 2);
                        verts[current][4] = ((v3.y + v1.y) / 2);
                        verts[current][5] = ((v3.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v2.x) / 2);
                        verts[current][4] = ((v3.y + v2.y) / 2);
                        verts[current][5] = ((v3.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v0.x) / 2);
                        verts[current][4] = ((v2.y + v0.y) / 2);
                        verts[current][5] = ((v2.z + v0.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;
                    }
                }
                else if (v1.material != 0 && v2.material != 0)
                {
                    // v1 and v2 solid: the points are P = v0-v1, Q = v0-v2, R = v1-v3 and S =
                    // v2-v3. Tetrahedra 1, 3, 4 and 6 get (Q, S, R) and (R, P, Q), which share the
                    // edge Q-R; the repeated rows are those shared points.
                    if (index == 1 || index == 4 || index == 6 || index == 3)
                    {
                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v2.x) / 2);
                        verts[current][4] = ((v3.y + v2.y) / 2);
                        verts[current][5] = ((v3.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;
                    }

                    // (R, S, Q) and (Q, P, R): both triangles of the block above, reversed for
                    // tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v2.x) / 2);
                        verts[current][4] = ((v3.y + v2.y) / 2);
                        verts[current][5] = ((v3.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;
                    }
                }
                else if (v2.material != 0 && v3.material != 0)
                {

                    // v2 and v3 solid: the cut edges are v0-v2, v0-v3, v1-v2 and v1-v3. Tetrahedra
                    // 2 and 5 get (v0-v3, v0-v2, v1-v3) and (v1-v3, v0-v2, v1-v2), which share the
                    // diagonal from v0-v2 to v1-v3.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;
                    }

                    // Each triangle of the block above reversed: (v1-v3, v0-v2, v0-v3) and (v1-v2,
                    // v0-v2, v1-v3).
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;
                    }
                }

                else if (v0.material != 0 && v1.material != 0)
                {
                    // v0 and v1 solid: the cut edges are v0-v2, v0-v3, v1-v2 and v1-v3, and the
                    // quad is again split along the diagonal from v0-v2 to v1-v3. Tetrahedra 2 and
                    // 5 get (v1-v3, v0-v2, v0-v3) and (v1-v2, v0-v2, v1-v3).
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;
                    }

                    // Reversed triangles for the other four tetrahedra: (v0-v3, v0-v2, v1-v3) and
                    // (v1-v3, v0-v2, v1-v2).
                    if (index == 3 || index == 6 || index == 1 || index == 4)
                    {
                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;
                    }
                }
                else if (v1.material != 0 && v3.material != 0)
                {
                    // v1 and v3 solid: the cut edges are v0-v1, v1-v2, v2-v3 and v0-v3, and the
                    // quad is split along the diagonal from v0-v1 to v2-v3. Tetrahedra 1, 3, 4 and
                    // 6 get (v0-v1, v1-v2, v2-v3) and (v2-v3, v0-v3, v0-v1).
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v0.x) / 2);
                        verts[current][4] = ((v3.y + v0.y) / 2);
                        verts[current][5] = ((v3.z + v0.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;
                    }

                    // Both triangles reversed for tetrahedra 2 and 5: (v2-v3, v1-v2, v0-v1) and
                    // (v0-v1, v0-v3, v2-v3).
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v3.x + v0.x) / 2);
                        verts[current][4] = ((v3.y + v0.y) / 2);
                        verts[current][5] = ((v3.z + v0.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;
                    }
                }
                else if (v0.material != 0 && v2.material != 0)
                {
                    // v0 and v2 solid: the cut edges are v0-v1, v0-v3, v1-v2 and v2-v3, split
                    // along the diagonal from v0-v1 to v2-v3. Tetrahedra 1, 3, 4 and 6 get (v0-v1,
                    // v0-v3, v2-v3) and (v2-v3, v1-v2, v0-v1).
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;
                    }

                    // The index is tested as 5 or 2, the same set as elsewhere; both triangles are
                    // reversed: (v2-v3, v0-v3, v0-v1) and (v0-v1, v1-v2, v2-v3).
                    if (index == 5 || index == 2)
                    {
                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;
                    }
                }
                break;
            // With three solid corners, the one empty corner is cut off by a triangle through the
            // midpoints of its three edges. For the same corner and tetrahedron number, the points
            // run opposite to the case-1 triangle around a lone solid corner, so for the case-1
            // example geometry both normals point toward the solid side.
            case 3:
                // if three is 1
                if (v0.material == 0)
                {
                    // v0 empty: the points are v0-v3, v0-v1, v0-v2 for tetrahedra 1, 3, 4 and 6.
                    // With the corners of the case-1 example, these are (0,0,1), (1,0,0), (0,1,0),
                    // and calcNormal gives (1,1,1)/√3, away from the empty v0 and so toward the
                    // solid corners.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;
                    }

                    // Reverse order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;
                    }
                }
                else if (v1.material == 0)
                {
                    // v1 empty: the points are v1-v3, v1-v2, v0-v1, the reverse of the case-1
                    // order for a lone solid v1 in these same tetrahedra.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;
                    }
                    // Tetrahedra 2 and 5 take the reverse: v0-v1, v1-v2, v1-v3.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v1.x) / 2);
                        verts[current][4] = ((v0.y + v1.y) / 2);
                        verts[current][5] = ((v0.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v2.x) / 2);
                        verts[current][4] = ((v1.y + v2.y) / 2);
                        verts[current][5] = ((v1.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;
                    }
                }
                else if (v2.material == 0)
                {
                    // v2 empty: the points are v1-v2, v2-v3, v0-v2, opposite to case 1's v2-v3,
                    // v1-v2, v0-v2 for these tetrahedra.
                    if (index == 3 || index == 1 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v2.x + v1.x) / 2);
                        verts[current][4] = ((v2.y + v1.y) / 2);
                        verts[current][5] = ((v2.z + v1.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;
                    }
                    // Reverse order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v2.x) / 2);
                        verts[current][4] = ((v0.y + v2.y) / 2);
                        verts[current][5] = ((v0.z + v2.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v1.x) / 2);
                        verts[current][4] = ((v2.y + v1.y) / 2);
                        verts[current][5] = ((v2.z + v1.z) / 2);
                        current++;
                    }
                }
                else if (v3.material == 0)
                {
                    // v3 empty: the points are v2-v3, v1-v3, v0-v3, while case 1 writes v3-v1,
                    // v3-v2, v0-v3 for a lone solid v3 in these tetrahedra.
                    if (index == 3 || index == 1 || index == 4 || index == 6)
                    {
                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;
                    }
                    // Reverse order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = ((v0.x + v3.x) / 2);
                        verts[current][4] = ((v0.y + v3.y) / 2);
                        verts[current][5] = ((v0.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v1.x + v3.x) / 2);
                        verts[current][4] = ((v1.y + v3.y) / 2);
                        verts[current][5] = ((v1.z + v3.z) / 2);
                        current++;

                        verts[current][3] = ((v2.x + v3.x) / 2);
                        verts[current][4] = ((v2.y + v3.y) / 2);
                        verts[current][5] = ((v2.z + v3.z) / 2);
                        current++;
                    }
                }

                break;
        }

        // current has moved forward by the rows written (0, 3 or 6) and is the caller's next write
        // position.
        return current;
    }

    // MarchingTetrahedrons function - call for creating mesh out of volumetric data
    // This method determines where the mesh plane (which will be defined 3 x,y,z coords in memory) will land,
    // placing each point along its edge according to the corner densities
    int marchingTetrahedrons_dens(Voxel v0, Voxel v1, Voxel v2, Voxel v3, float verts[][], int size, int current, int index) {
        // Uses the same case analysis, cut edges, triangle pairs and point orders as
        // marchingTetrahedrons, but each point is a weighted blend of its two corners instead of a
        // midpoint. All four corners are read directly with no substitution step, so each must be
        // non-null. The same capacity rule applies: verts needs room for current + 6 rows.
        int cubeIndex = 0;
        float v0d, v1d, v2d, v3d;

        if (v0.material != 0)
        {
            cubeIndex++;
        }
        if (v1.material != 0)
        {
            cubeIndex++;
        }
        if (v2.material != 0)
        {
            cubeIndex++;
        }
        if (v3.material != 0)
        {
            cubeIndex++;
        }

        // Each weight is 1 - density / 100: density 0 gives 1, 30 gives 0.7 and 100 gives 0, while
        // a density above 100 gives a negative weight that puts the point beyond the empty corner.
        // On every cut edge, the solid corner takes its own weight d and the empty corner takes 1
        // - d. Example: a solid corner at x = 0 with density 30 and an empty corner at x = 2 give
        // 0 * 0.7 + 2 * 0.3 = 0.6. Density 50 reproduces the midpoint.
        v0d = 1 - ((float) v0.density / 100.f);
        v1d = 1.0f - ((float) v1.density / 100.0f);
        v2d = 1.0f - ((float) v2.density / 100.0f);
        v3d = 1.0f - ((float) v3.density / 100.0f);

        // As in marchingTetrahedrons, cubeIndex 4 matches no case and writes nothing.
        switch (cubeIndex)
        {
            case 0:
                break;
            // With one solid corner, all three points use that corner's weight, since it is the
            // solid end of each cut edge.
            case 1:

                // if only one is 1
                if (v0.material != 0)
                {
                    // Example: solid v0 at (0,0,0) with density 20 (weight 0.8) and v3 at (0,0,2)
                    // place the first point at 0 * 0.8 + 2 * 0.2 = (0,0,0.4). Higher density
                    // pushes the points toward the empty corners.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {


                        verts[current][3] = v0.x * v0d + v3.x * (1 - v0d);
                        verts[current][4] = (v0.y * v0d + v3.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v3.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;
                    }

                    // Same three blends in reverse order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v3.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v3.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v3.z * (1 - v0d));
                        current++;
                    }
                }
                else if (v1.material != 0)
                {
                    // Solid v1: v1 gets v1d whichever side of the expression it appears on, so v0
                    // * (1 - v1d) + v1 * v1d and v1 * v1d + v3 * (1 - v1d) follow the same rule.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v2.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v2.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v2.z * (1 - v1d));
                        current++;

                    }
                    // Reverse order of the block above for tetrahedra 1, 3, 4 and 6.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v1.x * v1d + v2.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v2.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v2.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;
                    }
                }
                else if (v2.material != 0)
                {
                    // Solid v2: each of its three edges weights v2 by v2d and the other end by 1 -
                    // v2d.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v1.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v1.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v1.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v2.x * v2d + v3.x * (1 - v2d));
                        verts[current][4] = (v2.y * v2d + v3.y * (1 - v2d));
                        verts[current][5] = (v2.z * v2d + v3.z * (1 - v2d));
                        current++;
                    }

                    // Reverse order for the other four tetrahedra.
                    if (index == 3 || index == 1 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v2.x * v2d + v3.x * (1 - v2d));
                        verts[current][4] = (v2.y * v2d + v3.y * (1 - v2d));
                        verts[current][5] = (v2.z * v2d + v3.z * (1 - v2d));
                        current++;

                        verts[current][3] = (v1.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v1.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v1.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;
                    }
                }
                else if (v3.material != 0)
                {
                    // Solid v3: the edges to v0, v2 and v1 all weight v3 by v3d.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v0.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v0.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v3.x * v3d + v2.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v2.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v2.z * (1 - v3d));
                        current++;

                        verts[current][3] = (v3.x * v3d + v1.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v1.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v1.z * (1 - v3d));
                        current++;
                    }

                    // Reverse order for tetrahedra 1, 3, 4 and 6.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v3.x * v3d + v1.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v1.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v1.z * (1 - v3d));
                        current++;

                        verts[current][3] = (v3.x * v3d + v2.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v2.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v2.z * (1 - v3d));
                        current++;

                        verts[current][3] = (v0.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v0.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v0.z * (1- v3d) + v3.z * v3d);
                        current++;
                    }
                }
                break;

            // With two solid corners, each of the four cut edges takes the weight of its own solid
            // end, so one quad can mix two different weights.
            case 2:
                // if two is 1
                if (v0.material != 0 && v3.material != 0)
                {
                    // v0 and v3 solid: edges from v0 use v0d and edges from v3 use v3d. The shared
                    // point on v1-v3 is written once as v3 * v3d + v1 * (1 - v3d) and once with
                    // the terms swapped, which gives the same float; the same holds for the shared
                    // v0-v2 point.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v3.x * v3d + v1.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v1.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v1.z * (1 - v3d));
                        current++;

                        verts[current][3] = v1.x * (1- v3d) + v3.x * v3d;
                        verts[current][4] = v1.y * (1- v3d) + v3.y * v3d;
                        verts[current][5] = v1.z * (1- v3d) + v3.z * v3d;
                        current++;

                        verts[current][3] = (v2.x * (1- v0d) + v0.x * v0d);
                        verts[current][4] = (v2.y * (1- v0d) + v0.y * v0d);
                        verts[current][5] = (v2.z * (1- v0d) + v0.z * v0d);
                        current++;

                        verts[current][3] = (v3.x * v3d + v2.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v2.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v2.z * (1 - v3d));
                        current++;
                    }

                    // Both triangles reversed for tetrahedra 1, 3, 4 and 6, with the same blends.
                    if (index == 4 || index == 1 || index == 3 || index == 6)
                    {
                        verts[current][3] = (v3.x * v3d + v1.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v1.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v1.z * (1 - v3d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v3.x * v3d + v2.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v2.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v2.z * (1 - v3d));
                        current++;

                        verts[current][3] = (v2.x * (1- v0d) + v0.x * v0d);
                        verts[current][4] = (v2.y * (1- v0d) + v0.y * v0d);
                        verts[current][5] = (v2.z * (1- v0d) + v0.z * v0d);
                        current++;

                        verts[current][3] = (v1.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v1.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v1.z * (1- v3d) + v3.z * v3d);
                        current++;
                    }
                }
                else if (v1.material != 0 && v2.material != 0)
                {
                    // v1 and v2 solid: the edges v0-v2 and v3-v2 use v2d, and the edges v1-v3 and
                    // v0-v1 use v1d.
                    if (index == 1 || index == 4 || index == 6 || index == 3)
                    {
                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v3.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v3.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v3.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;
                    }

                    // Both triangles reversed for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = v3.x * (1- v2d) + v2.x * v2d;
                        verts[current][4] = v3.y * (1- v2d) + v2.y * v2d;
                        verts[current][5] = v3.z * (1- v2d) + v2.z * v2d;
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                    }
                }
                else if (v2.material != 0 && v3.material != 0)
                {
                    // v2 and v3 solid: the edges v0-v3 and v1-v3 use v3d, and the edges v0-v2 and
                    // v1-v2 use v2d.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v0.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v0.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v1.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v1.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v1.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v1.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v1.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v1.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v1.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v1.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v1.z * (1- v2d) + v2.z * v2d);
                        current++;
                    }

                    // Reversed triangles for the other four tetrahedra.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v1.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v1.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v1.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v0.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v0.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v0.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v1.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v1.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v1.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v1.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v1.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v1.z * (1- v3d) + v3.z * v3d);
                        current++;
                    }
                }

                else if (v0.material != 0 && v1.material != 0)
                {
                    // v0 and v1 solid: the edges v0-v3 and v0-v2 use v0d, and the edges v1-v3 and
                    // v1-v2 use v1d.
                    if (index == 3 || index == 6 || index == 1 || index == 4)
                    {
                        verts[current][3] = (v0.x * v0d + v3.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v3.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v3.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v2.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v2.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v2.z * (1 - v1d));
                        current++;
                    }

                    // Reversed triangles for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v3.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v3.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v3.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v2.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v2.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v2.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;
                    }
                }
                else if (v1.material != 0 && v3.material != 0)
                {
                    // v1 and v3 solid: the edges v0-v1 and v1-v2 use v1d, and the edges v2-v3 and
                    // v0-v3 use v3d.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v1.x * v1d + v2.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v2.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v2.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v2.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v2.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v2.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v2.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v2.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v2.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v3.x * v3d + v0.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v0.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v0.z * (1 - v3d));
                        current++;

                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;
                    }

                    // Reversed triangles for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v2.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v2.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v2.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v1.x * v1d + v2.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v2.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v2.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v3.x * v3d + v0.x * (1 - v3d));
                        verts[current][4] = (v3.y * v3d + v0.y * (1 - v3d));
                        verts[current][5] = (v3.z * v3d + v0.z * (1 - v3d));
                        current++;

                        verts[current][3] = (v2.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v2.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v2.z * (1- v3d) + v3.z * v3d);
                        current++;
                    }
                }
                else if (v0.material != 0 && v2.material != 0)
                {
                    // v0 and v2 solid: the edges v0-v1 and v0-v3 use v0d, and the edges v2-v3 and
                    // v1-v2 use v2d.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v3.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v3.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v3.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v2.x * v2d + v3.x * (1 - v2d));
                        verts[current][4] = (v2.y * v2d + v3.y * (1 - v2d));
                        verts[current][5] = (v2.z * v2d + v3.z * (1 - v2d));
                        current++;

                        verts[current][3] = (v2.x * v2d + v3.x * (1 - v2d));
                        verts[current][4] = (v2.y * v2d + v3.y * (1 - v2d));
                        verts[current][5] = (v2.z * v2d + v3.z * (1 - v2d));
                        current++;

                        verts[current][3] = (v1.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v1.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v1.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;
                    }

                    // Reversed triangles for tetrahedra 5 and 2.
                    if (index == 5 || index == 2)
                    {
                        verts[current][3] = (v2.x * v2d + v3.x * (1 - v2d));
                        verts[current][4] = (v2.y * v2d + v3.y * (1 - v2d));
                        verts[current][5] = (v2.z * v2d + v3.z * (1 - v2d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v3.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v3.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v3.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v1.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v1.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v1.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v2.x * v2d + v3.x * (1 - v2d));
                        verts[current][4] = (v2.y * v2d + v3.y * (1 - v2d));
                        verts[current][5] = (v2.z * v2d + v3.z * (1 - v2d));
                        current++;
                    }
                }
                break;
            // With three solid corners, each point around the empty corner takes the weight of the
            // solid corner at its other end, so one triangle can blend three different densities.
            case 3:
                // if three is 1
                if (v0.material == 0)
                {
                    // Empty v0: the edges to v3, v1 and v2 use v3d, v1d and v2d. Example: v0 at
                    // the origin and v1 at (2,0,0) with density 0 (weight 1) give v0 * 0 + v1 * 1
                    // = (2,0,0), a point on v1 itself.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v0.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v0.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v0.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;
                    }

                    // Same blends in reverse order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v0.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v0.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v0.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v0.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v0.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v0.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v0.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v0.z * (1- v3d) + v3.z * v3d);
                        current++;
                    }
                }
                else if (v1.material == 0)
                {
                    // Empty v1: the edge v1-v3 uses v3d, v1-v2 uses v2d and v0-v1 uses v0d.
                    if (index == 1 || index == 3 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v1.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v1.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v1.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v1.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v1.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v1.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;
                    }
                    // Reverse order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * v0d + v1.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v1.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v1.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v1.x * (1- v2d) + v2.x * v2d);
                        verts[current][4] = (v1.y * (1- v2d) + v2.y * v2d);
                        verts[current][5] = (v1.z * (1- v2d) + v2.z * v2d);
                        current++;

                        verts[current][3] = (v1.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v1.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v1.z * (1- v3d) + v3.z * v3d);
                        current++;
                    }
                }
                else if (v2.material == 0)
                {
                    // Empty v2: the edges to v1, v3 and v0 use v1d, v3d and v0d.
                    if (index == 3 || index == 1 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v2.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v2.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v2.z * (1- v1d) + v1.z * v1d);
                        current++;

                        verts[current][3] = (v2.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v2.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v2.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;
                    }
                    // Reverse order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * v0d + v2.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v2.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v2.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v2.x * (1- v3d) + v3.x * v3d);
                        verts[current][4] = (v2.y * (1- v3d) + v3.y * v3d);
                        verts[current][5] = (v2.z * (1- v3d) + v3.z * v3d);
                        current++;

                        verts[current][3] = (v2.x * (1- v1d) + v1.x * v1d);
                        verts[current][4] = (v2.y * (1- v1d) + v1.y * v1d);
                        verts[current][5] = (v2.z * (1- v1d) + v1.z * v1d);
                        current++;
                    }
                }
                else if (v3.material == 0)
                {
                    // Empty v3: the edges to v2, v1 and v0 use v2d, v1d and v0d.
                    if (index == 3 || index == 1 || index == 4 || index == 6)
                    {
                        verts[current][3] = (v2.x * v2d + v3.x * (1 - v2d));
                        verts[current][4] = (v2.y * v2d + v3.y * (1 - v2d));
                        verts[current][5] = (v2.z * v2d + v3.z * (1 - v2d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v0.x * v0d + v3.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v3.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v3.z * (1 - v0d));
                        current++;
                    }
                    // Reverse order for tetrahedra 2 and 5.
                    if (index == 2 || index == 5)
                    {
                        verts[current][3] = (v0.x * v0d + v3.x * (1 - v0d));
                        verts[current][4] = (v0.y * v0d + v3.y * (1 - v0d));
                        verts[current][5] = (v0.z * v0d + v3.z * (1 - v0d));
                        current++;

                        verts[current][3] = (v1.x * v1d + v3.x * (1 - v1d));
                        verts[current][4] = (v1.y * v1d + v3.y * (1 - v1d));
                        verts[current][5] = (v1.z * v1d + v3.z * (1 - v1d));
                        current++;

                        verts[current][3] = (v2.x * v2d + v3.x * (1 - v2d));
                        verts[current][4] = (v2.y * v2d + v3.y * (1 - v2d));
                        verts[current][5] = (v2.z * v2d + v3.z * (1 - v2d));
                        current++;
                    }
                }

                break;
        }

        // Returns the next free row, current plus 0, 3 or 6.
        return current;
    }

    // takes a 3d voxel field and builds the triangle vertex list from six tetrahedra per cell
    public float[][] generateVertices(Voxel[][][] inField, int[] size)
    {
        // count is the row capacity of the scratch list tverts, and current is the next free row;
        // both are passed to every marchingTetrahedrons call.
        int count = 0;
        int current = 0;
        float[][] verts;
        float[][] tverts;
        int xcount, ycount, zcount;

        // Sizes are read as [z][y][x] from the first plane and first row, so every inner array
        // must be at least that long. An empty field throws at inField[0].
        zcount = inField.length;
        ycount = inField[0].length;
        xcount = inField[0][0].length;

        // Prints the three sizes to standard output on every call.
        System.out.println("Z:" + zcount + ":Y:" + ycount + ":X:" + xcount);
        // The scratch list starts at a tenth of the voxel count: a 25 x 25 x 25 field of 15625
        // voxels gives 1562 rows. The loop below grows it whenever fewer rows are left than a
        // single cell can add, 36: six tetrahedra of six rows each.
        count = (zcount * ycount * xcount) / 10;

        // Each row holds six floats: a normal in 0 to 2 and a position in 3 to 5.
        // marchingTetrahedrons writes only the position part.
        tverts = new float[count][];
        // The counter i here, and in the loops below, is the shared instance field, not a local.
        for (i = 0; i < count; i++) {
            tverts[i] = new float[6];
        }

        // Cells run to one below each size because every cell reads its far corners at index + 1.
        // A size of 1 on any axis gives no cells and an empty result with size[0] = 0.
        for (i = 0; i < (zcount - 1); i++)
        {
            for (j = 0; j < (ycount - 1); j++)
            {
                for (k = 0; k < (xcount - 1); k++)
                {
                    // A cell adds at most 6 tetrahedra x 6 rows = 36, so checking before each cell
                    // keeps every write in bounds. Example: a 2 x 2 x 2 field starts with 8 / 10 =
                    // 0 rows; the first cell finds 0 + 36 > 0 and grows the list to 0 * 2 + 36 =
                    // 36 rows.
                    if (current + 36 > count) {
                        // Capacity doubles and adds 36, so 1562 rows become 3160. System.arraycopy
                        // moves the existing row references, and the new tail rows get fresh
                        // six-float arrays.
                        float[][] grown = new float[count * 2 + 36][];
                        System.arraycopy(tverts, 0, grown, 0, count);
                        for (int r = count; r < grown.length; r++) {
                            grown[r] = new float[6];
                        }
                        tverts = grown;
                        // count must follow the new length, or the next check would compare
                        // against the old capacity.
                        count = grown.length;
                    }
                    // Six tetrahedra per cell, numbered 1 to 6 as index, each take four of the
                    // cell's eight corners, given as offsets (di, dj, dk) from (i, j, k):
                    // tetrahedron 1 uses (0,0,1), (1,0,0), (0,0,0), (0,1,0), and tetrahedron 2
                    // uses (0,0,1), (1,0,0), (1,1,0), (0,1,0). Five of the six include (0,0,1),
                    // and the sixth starts at (1,1,1). The argument order fixes which corner is v0
                    // to v3, and with the index it sets each triangle's point order and winding.
                    current = marchingTetrahedrons(inField[i][j][k + 1], inField[i + 1][j][k], inField[i][j][k], inField[i][j + 1][k], tverts, count, current, 1);
                    current = marchingTetrahedrons(inField[i][j][k + 1], inField[i + 1][j][k], inField[i + 1][j + 1][k], inField[i][j + 1][k], tverts, count, current, 2);
                    current = marchingTetrahedrons(inField[i][j][k + 1], inField[i][j + 1][k + 1], inField[i + 1][j + 1][k], inField[i][j + 1][k], tverts, count, current, 3);
                    current = marchingTetrahedrons(inField[i][j][k + 1], inField[i + 1][j + 1][k], inField[i + 1][j][k + 1], inField[i + 1][j][k], tverts, count, current, 4);
                    current = marchingTetrahedrons(inField[i][j][k + 1], inField[i + 1][j + 1][k], inField[i + 1][j][k + 1], inField[i][j + 1][k + 1], tverts, count, current, 5);
                    current = marchingTetrahedrons(inField[i + 1][j + 1][k + 1], inField[i + 1][j + 1][k], inField[i + 1][j][k + 1], inField[i][j + 1][k + 1], tverts, count, current, 6);
                }
            }
        }

        // The result has exactly the rows written. current is always a multiple of 3, because
        // every case writes 3 or 6 rows, so the rows group into whole triangles.
        verts = new float[current][];
        for (i = 0; i < current; i++) {
            verts[i] = new float[6];
        }

        // copy the used part of the initial vertex list
        for (i = 0; i < current; i++) {
            // Normal columns 0 to 2 of the result stay at Java's default zero here;
            // normalizeVertices fills them.
            verts[i][3] = tverts[i][3];
            verts[i][4] = tverts[i][4];
            verts[i][5] = tverts[i][5];
        }

        // size[0] receives verts.length, so size needs at least one element. That count is the
        // size argument that normalizeVertices and arrayizeVertices take.
        size[0] = current;
        return verts;
    }

    // calculate normal as perpendicular to the plane of each triangle
    // and store it in the normal slots of the triangle's vertices
    void    normalizeVertices(float [][]inverts, int size)
    {
        // Rows are taken three at a time as one triangle, so size must be a multiple of 3 and no
        // more than inverts.length; output from generateVertices meets both.
        Vector3d tempV[] = new Vector3d[3];
        Vector3d tNormal;

        // i is the shared field counter and steps by three, one triangle per pass.
        for (i = 0; i < size; i += 3)
        {
            tempV[0] = new Vector3d(inverts[i][3], inverts[i][4], inverts[i][5]);
            tempV[1] = new Vector3d(inverts[i + 1][3], inverts[i + 1][4], inverts[i + 1][5]);
            tempV[2] = new Vector3d(inverts[i + 2][3], inverts[i + 2][4], inverts[i + 2][5]);

            // The same face normal goes to all three vertices, so shading is flat per triangle.
            // Its direction follows the row order, so the reversed point orders used for
            // tetrahedra 2 and 5 give opposite normals for the same cut.
            tNormal = calcNormal(tempV);
            inverts[i][0] = (float) tNormal.x;
            inverts[i][1] = (float) tNormal.y;
            inverts[i][2] = (float) tNormal.z;

            inverts[i + 1][0] = (float) tNormal.x;
            inverts[i + 1][1] = (float) tNormal.y;
            inverts[i + 1][2] = (float) tNormal.z;

            inverts[i + 2][0] = (float) tNormal.x;
            inverts[i + 2][1] = (float) tNormal.y;
            inverts[i + 2][2] = (float) tNormal.z;
        }
    }

    // arraize vertex list for opengl loading
    float[]     arrayizeVertices(float[][]inverts, int size)
    {
        int     count = 0;
        // Interleaves each row as normal x, y, z and then position x, y, z, with a stride of six
        // floats. Row r fills floats 6r to 6r + 5, so row 2 fills 12 to 17.
        float [] verts = new float[size * 6];

        // The shared field i is the counter; exactly size rows are read, and each must have six
        // floats.
        for (i = 0; i<size; i++) {
            verts[count] = inverts[i][0];
            verts[count + 1] = inverts[i][1];
            verts[count + 2] = inverts[i][2];

            verts[count + 3] = inverts[i][3];
            verts[count + 4] = inverts[i][4];
            verts[count + 5] = inverts[i][5];

            count += 6;
        }

        return (verts);
    }

    float moving = 0.0f;
    float[] dispArr;
    int dispArrSize;
    int frame = 0;
    /**
     * Loop counters kept as fields and shared by generateVertices, normalizeVertices,
     * arrayizeVertices and initGame. initGame also reads j's final value after its first fill, so
     * these methods must not run at the same time on one instance.
     */
    int i = 0, j = 0, k = 0;
    /**
     * Grid built by initGame and indexed [i][j][k], with each voxel's x, y and z set to i, j and
     * k.
     */
    Voxel field[][][];

    /**
     * Face normal of a triangle: the cross product of (p1 - p0) and (p2 - p0), scaled to unit
     * length. Example: p0 = (0,0,0), p1 = (1,0,0) and p2 = (0,1,0) give U = (1,0,0), V = (0,1,0)
     * and N = (0,0,1); swapping p1 and p2 gives (0,0,-1). Three repeated or collinear points give
     * a zero cross product before normalizing.
     */
    Vector3d calcNormal(Vector3d tri[])
    {
        Vector3d U = new Vector3d();
        U.sub(tri[1], tri[0]);

        Vector3d V = new Vector3d();
        V.sub(tri[2], tri[0]);

        Vector3d N = new Vector3d();

        // The three components of U x V, written out.
        N.x = (U.y * V.z) - (U.z * V.y);
        N.y = (U.z * V.x) - (U.x * V.z);
        N.z = (U.x * V.y) - (U.y * V.x);

        // normalize rescales N in place to length 1, keeping its direction.
        N.normalize();

        return (N);
    }

    boolean running = true;
    int ghostX;
    int ghostY;
    float[] vertices;

    // initialize the voxel field
    void    initGame()
    {
        int start, end;

        // initialize 3d array for field
        field = new Voxel[__MAPSIZE__][][];
        // Builds __MAPSIZE__ cubed new voxels, each empty with density 0 and placed at position
        // (i, j, k).
        for (i = 0; i < __MAPSIZE__; i++) {
            field[i] = new Voxel[__MAPSIZE__][];
            for (j = 0; j < __MAPSIZE__; j++) {
                field[i][j] = new Voxel[__MAPSIZE__];
                for (k = 0; k < __MAPSIZE__; k++) {
                    field[i][j][k] = new Voxel();
                    (field[i][j][k]).x = i;
                    (field[i][j][k]).y = j;
                    (field[i][j][k]).z = k;
                }
            }
        }

        // spawn a quasi random mass of solid cubes in field
        start = 9;
        end = 15;
        // Every cell with i from 9 to 14, j from 0 to 14 and k from 9 to 14 (6 x 15 x 6 = 540
        // cells) turns solid when a random integer from 0 to 9998 is odd, which holds for 4999 of
        // the 9999 values. Cells are never set back to empty.
        for (i = start; i < end; i++) {
            for (j = 0; j < end; j++) {
                for (k = start; k < end; k++) {
                    // Math.random() is in [0, 1), so the product cast to int lies from 0 to 9998
                    // inclusive.
                    if (((int) (Math.random() * 9999.f)) % 2 == 1)
                    {
                        (field[i][j][k]).material = 1;
                    }
                }
            }
        }

        // quasi random solid cubes in a single wider layer
        j = j / 2;
        // The j loop above ended with j at 15, so j / 2 fixes the single layer at j = 7.
        start = 6;
        end = 18;
        // The layer covers i and k from 6 to 17 at j = 7, 144 cells under the same odd-number
        // test. Cells that fall inside the first block get a second chance to turn solid.
        for (i = start; i < end; i++) {
            for (k = start; k < end; k++) {
                if (((int) (Math.random() * 9999.f)) % 2 == 1)
                {
                    (field[i][j][k]).material = 1;
                }
            }
        }
    }

    // handler for key actions; does nothing
    void    keysF(int key, int action) 
    {
    }
}
