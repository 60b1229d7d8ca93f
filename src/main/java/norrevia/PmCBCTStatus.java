/*
 * Declares the callback interface through which status changes, errors, requests for user action,
 * completion and finished images are passed to an implementer. The enums name the kinds of status
 * and the steps that each part can report.
 */
package norrevia;

/**
* This class/object is a listener. It can be used to monitor 
* status, error messages and receive image when it is availble.
*/
public interface PmCBCTStatus {

	public enum StatusType {
		GeneralStatus,
		ProMaxStatus,
		SensorStatus,
		RecPCStatus,
		FramesGrabbed,
		FramesMovedFromSensor,
		RecProgress,
		ExposureProgramNumber,
		TotalVolumes,
		CurrentVolume,
		volumeReady
	};
	
	public enum SensorStatusValue {
		Connecting,
		UnableToConnect,
		Connected,
		Ready,
		GotDarkFrames,
		PreExposure,
		GotFrames,
		SendingFrames,
		Done
	};
	
	public enum ProMaxStatusValue {
		Connecting,
		UnableToConnect,
		NoSensor,
		WrongSensor,
		Busy,
		ProMaxError,
		Connected,
		ReadyNotPressed,
		ReadyPressed,
		WaitingForExposure,
		Exposure,
		ExposureDone
	};
	
	public enum RecPCStatusValue {
		Idle,
		ConnectingToProMax,
		ConnectingToSensor,
		Initializing,
		WaitingForReady,
		WaintingForExposure,
		Exposure,
		ExposureDone,
		Reconstructing,
		ReconstructionDone,
		SendingVoxelImage,
		Done
	};
	
	public enum GeneralStatusValue {
		ConnectingToRecPC,
		ConnectingToProMax,
		ConnectingToSensor,
		Initializing,
		WaitingForReady,
		WaitingForTheExposure,
		CapturingDarkFrames,
		Exposures,
		DownloadingFramesFromSensor,
		Reconstruction,
		DownloadingVoxelImage,
		Done
	};
	

	
	/**
	 * The value arrives as a plain int rather than an enum, so this one method serves every
	 * StatusType, and the implementer decides how to read the int for each type.
	 */
	public void statusChanged( StatusType type , int value );

	/**
	 * The tag and the reason text are passed on as they are, with no fixed set of values declared
	 * here.
	 */
	public void userActionNeededToProceed( int tag, String reason );

	public void error( int ErrorCode, String Reason );
	
	public void done();
	
	/**
	 * The voxels arrive as a flat short array alongside their three sizes w, h and d, and
	 * volumeIndex tells one delivered volume from another.
	 */
	public void setImage( int w, int h, int d, short[] image, int volumeIndex );
	
	public void setScanImage( int w, int h, int orientation, byte[] image );
	
	public void setColorImage( int w, int h, int orientation, int[] image );

}
