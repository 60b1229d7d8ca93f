/*
 * Lists the render modes in a fixed order that matches the label and icon arrays index for index,
 * so an ordinal picks the right label and icon.
 */
package torrotor.ui;

import java.util.Vector;

import javax.swing.ImageIcon;

import torrotor.res.ResImg3D;

public enum RenderMode {
	REND_NOREND		,
	REND_AUTOFOCUS	,
	REND_MIP		,
	REND_XRAY		,
	REND_XRAY_SHADED,
	REND_COMBO		,
	REND_SHINY		,
	REND_SURFACE	,
	REND_BW_XRAY	,
	REND_SOFT_TISSUE;
	
	/**
	 * Must keep the same order and length as the enum constants; getStrings returns this array
	 * itself, so callers share and can change it.
	 */
	static String preset_names[] = {
		"Slice",
		"Slice Autofocus",
		ResImg3D.L_REND_MODE_MIP,
		ResImg3D.L_REND_MODE_XRAY,
		ResImg3D.L_REND_MODE_XRAY_SHADED,
		ResImg3D.L_REND_MODE_COMBO,
		ResImg3D.L_REND_MODE_SHINY,
		ResImg3D.L_REND_MODE_SURFACE,
		ResImg3D.L_REND_MODE_BW_XRAY,
		ResImg3D.L_REND_MODE_SOFT_TISSUE,
	};
	
	static String preset_images[]={
		"i_rend_preset_slice.png",
		"i_rend_preset_af.png",
		"i_rend_preset_0.png",
		"i_rend_preset_1.png",
		"i_rend_preset_2.png",
		"i_rend_preset_3.png",
		"i_rend_preset_4.png",
		"i_rend_preset_5.png",
		"i_rend_preset_6.png",
		"i_rend_preset_7.png"
	};
	
	public static String[] getStrings(){
		return preset_names;
	}

	/**
	 * Maps an index back to a constant; values out of range, such as -1 or 10, fall back to
	 * REND_NOREND.
	 */
	public static RenderMode fromIndex(int index) {
		RenderMode[] vals = RenderMode.values();
		if( index>-1 && index < vals.length ){
			return vals[index];
		}
		return REND_NOREND;
	}

	/**
	 * Loads one icon for each entry of preset_images, in enum order.
	 */
	public static Vector<ImageIcon> getIcons() {
		Vector<ImageIcon> icons = new Vector<ImageIcon>();
		if( preset_names != null ){
			for(int i=0; i<preset_images.length; i++){
				ImageIcon icon = ResImg3D.loadIcon( preset_images[i] );
				icons.add(icon);
			}
		}
		
		return icons;
	}
	
}
