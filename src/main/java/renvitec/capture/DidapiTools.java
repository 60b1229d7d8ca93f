package renvitec.capture;

import java.util.LinkedList;

import branovo.DidapiWrapper;

import sellemex.types.CImage;
import sellemex.types.DidapiParams;
import sellemex.typesg.ImageParam;

/**
 * Helpers for the X-ray unit interface (DIDAPI).
 */
public class DidapiTools {

	/**
	 * @return every parameter the interface reports for the latest exposure, numbered by its index
	 */
	public static LinkedList<ImageParam> getParamsFromDidapi(DidapiWrapper didapi) {
		LinkedList<ImageParam> params = new LinkedList<ImageParam>();
		// Without a wrapper the result is an empty list, never null.
		if (didapi == null)
			return params;
		int max = didapi.GetMaxParam();
		// Parameter indices run from 0 to GetMaxParam() - 1.
		for (int i = 0; i < max; i++) {
			ImageParam param = new ImageParam();
			param.setParamNumber(i);
			short type = didapi.GetParamType(i);
			if (type == DidapiWrapper.DIDAPI_VALUE_TYPE_DOUBLE) {
				double[] val = new double[1];
				// A parameter whose value cannot be read is left out, so list positions and
				// parameter numbers can differ.
				if (didapi.GetDParam(i, val) != DidapiWrapper.DIDAPI_OK)
					continue;
				param.setDoubleValue(val[0]);
			} else if (type == DidapiWrapper.DIDAPI_VALUE_TYPE_UNICODE_STRING) {
				short[] ret = new short[1];
				String val = didapi.GetSParam(i, ret);
				if (ret[0] != DidapiWrapper.DIDAPI_OK)
					continue;
				param.setStringValue(val);
			} else {
				// Only double and Unicode string parameters are reported; other types are skipped.
				continue;
			}
			params.add(param);
		}
		return params;
	}

	/**
	 * @return true when the image's exposure program (parameter 1000) is a bitewing program
	 */
	public static boolean isBitewingProgram(CImage img) {
		ImageParam prog = img.getImageParam(1000);
		if (prog == null)
			return false;
		// The program number is stored as a double and truncated for the lookup; an unknown
		// program gives null and so false.
		String name = DidapiParams.m_SmartPanModes.get((int) prog.getDoubleValue());
		return name != null && name.toLowerCase().contains("bitewing");
	}
}
