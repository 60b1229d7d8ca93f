package obrevex;

import drabero.CalibrationToolkit;
import java.util.Map;

import tallelio.MAT;

public class ObreVex{
	private int NUMBER_OF_CALIBRATION_IMAGES = 400;
	private String m_ResultDir;


	public ObreVex() {
	}
	
	/*-------------------private routines -- start ---------------------------*/
	
	/**
	 * カメラキャリブレーション結果の情報に基づいて、
	 * カメラ間の関係点の距離ずれ、カメラ間の関係軸の法線方向のずれを計算する
	 * @param calDir 計算結果ファイル格納フォルダ
	 * @return カメラ間の関係点の距離ずれ、カメラ間の関係軸の法線方向のずれからなる配列
	 * @throws Exception
	 */
	private double[] calculateCameraCalibrationError(String calDir) throws Exception{
 		double distance[] = {0.0 ,0.0};
    	m_ResultDir = calDir;
        Map<String, MAT> cals[] = new Map[]{
        		(Map<String, MAT>) MAT.load(calFileName(calDir, 0)),
        		(Map<String, MAT>) MAT.load(calFileName(calDir, 1))
        };
		MAT Pcor0 = cals[0].get("Pcor");
		MAT Ncor0 = cals[0].get("Ncor");
		MAT Pcor1 = cals[1].get("Pcor");
		MAT Ncor1 = cals[1].get("Ncor");
		MAT Protc = Pcor0.minus(Pcor1);
		MAT Nrotaxis = Ncor0.minus(Ncor1);
		System.out.println("Protc.gets(1,1) = " + Protc.gets(Integer.valueOf(1), Integer.valueOf(1)));
		System.out.println("Protc.gets(2,1) = " + Protc.gets(Integer.valueOf(2), Integer.valueOf(1)));
		System.out.println("Protc.gets(3,1) = " + Protc.gets(Integer.valueOf(3), Integer.valueOf(1)));
		System.out.println("Nrotaxis.gets(1,1) = " + Nrotaxis.gets(Integer.valueOf(1), Integer.valueOf(1)));
		System.out.println("Nrotaxis.gets(2,1) = " + Nrotaxis.gets(Integer.valueOf(2), Integer.valueOf(1)));
		System.out.println("Nrotaxis.gets(3,1) = " + Nrotaxis.gets(Integer.valueOf(3), Integer.valueOf(1)));
		// Euclidean length of the 3x1 offset between the two cameras' rotation-center points;
		// 1-based indices (1,1)..(3,1) select x, y, z.
		distance[0] = Math.sqrt(Protc.gets(1, 1)*Protc.gets(1, 1) + Protc.gets(2, 1)*Protc.gets(2, 1) + Protc.gets(3, 1)*Protc.gets(3, 1));
		// Same norm applied to the axis difference; e.g. axes (0,0,1) and (0,0.6,0.8) give
		// sqrt(0+0.36+0.04)≈0.632.
		distance[1] = Math.sqrt(Nrotaxis.gets(1, 1)*Nrotaxis.gets(1, 1) + Nrotaxis.gets(2, 1)*Nrotaxis.gets(2, 1) + Nrotaxis.gets(3, 1)*Nrotaxis.gets(3, 1));
    	
		return distance;
	}
	
	


	/**
	 * 両カメラの平面を世界座標系に変換し、格子点上での両平面の食い違いの合計を求める
	 * @param calDir 計算結果ファイル格納フォルダ
	 * @return 食い違いの合計値
	 * @throws Exception
	 */
	private double calculateCalibrationError(String calDir) throws Exception {
    	m_ResultDir = calDir;
        Map<String, MAT> cals[] = new Map[]{
        		(Map<String, MAT>) MAT.load(calFileName(calDir, 0)),
        		(Map<String, MAT>) MAT.load(calFileName(calDir, 1))
        };
        
        final MAT M = toWorldMAT(cals);
        MAT N_cam0 = null; double p_cam0 = 0.0;
        MAT N_cam1 = null; double p_cam1 = 0.0;

        for (int camNo = 0; camNo < 2; camNo++){
            Map<String, MAT> cal = cals[camNo];
            
            MAT Pcor = cal.get("Pcor");
            MAT Ncor = cal.get("Ncor");

            // Evaluates both cameras at the middle image of the turntable sequence, 400/2 = 200.
            int imageNo = NUMBER_OF_CALIBRATION_IMAGES / 2;
            double ino1 = cal.get("Ino").gets(1);
            double dTheta = MAT.scalar(cal.get("dtheta"));
            // Rotation angle relative to the reference image Ino; e.g. dtheta 0.9 and Ino 10 give
            // 0.9*(200-10) = 171.
            double theta = dTheta * (imageNo - ino1);
            MAT R1 = cal.get("Rc_" + "0");
            MAT T1 = cal.get("Tc_" + "0");
            MAT rotcam[] = rotateCamera(R1, T1, Pcor, Ncor, theta);
            MAT Rn = rotcam[0];
            MAT Tn = rotcam[1];
            
            MAT lplane = cal.get("lplane");
            MAT N = lplane.get(MAT.range(1, 3));
            double p = lplane.gets(4);
            
            // A point on the plane N·x + p = 0, taken as the foot of the normal at -p*N.
            MAT P = N.times(-p);
            
            // The normal is carried as a second point (P + N) so that toCalib and transform map it
            // as a position; subtracting P afterwards restores the direction.
            N = P.plus(N);

            P = CalibrationToolkit.toCalib(P, Rn, Tn);
            N = CalibrationToolkit.toCalib(N, Rn, Tn);
            
            P = transform(M, P);
            N = transform(M, N);
            N = N.minus(P);
            // Plane offset recomputed so that the transformed point P satisfies N·P + p = 0.
            p = -MAT.dots(P, N);

            if (camNo == 0){
                N_cam0 = MAT.MAT(N);
                p_cam0 = p;
            } else {
                N_cam1 = MAT.MAT(N);
                p_cam1 = p;
            }
        }
        double goodnessValue = 0.0;
	    // 11x11 grid of lines parallel to the x axis, at y in 0..10 and z in -5..5, each through
	    // (-1,y,z) and (1,y,z).
	    for (int i = 0; i <= 10; i++)
	    	for (int j = -5; j <= 5; j++){

	    	MAT P0 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(Integer.valueOf(-1), Integer.valueOf(i), Integer.valueOf(j)).t(), MAT.MAT(Integer.valueOf(1), Integer.valueOf(i), Integer.valueOf(j)).t(), N_cam0, p_cam0);
	    	MAT P1 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(Integer.valueOf(-1), Integer.valueOf(i), Integer.valueOf(j)).t(), MAT.MAT(Integer.valueOf(1), Integer.valueOf(i), Integer.valueOf(j)).t(), N_cam1, p_cam1);
	         
	    	MAT diff = P1.minus(P0);
	    	// Only the x component of the gap is summed, since both intersections lie on the same
	    	// x-parallel line.
	    	goodnessValue += Math.abs(diff.gets(Integer.valueOf(1), Integer.valueOf(1)));
	    	
	    }
    	
	    return goodnessValue;
	}

	
	/*-------------------private routines -- end ---------------------------*/

	private boolean m_finished = false;
	private int m_CBCTMode = -1;

    public boolean isFinished(){
    	return m_finished;
    }

}
