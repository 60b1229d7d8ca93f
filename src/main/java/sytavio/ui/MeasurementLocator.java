/*
 * Public holder for one chart position: a tooth site, a periodontal location and a blip type,
 * which MeasurementOrder sets to 1 after a ** marker and to 0 otherwise.
 */
package sytavio.ui;

import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;

public class MeasurementLocator {
    public ToothSiteType m_Tooth;
    public PerioLocType m_Location;
    public int m_BlipType;
    public MeasurementLocator( ToothSiteType nextTooth, PerioLocType nextLoc, int blipType){
        m_Tooth =nextTooth;
        m_Location = nextLoc;
        m_BlipType = blipType;
        
    }
    public MeasurementLocator(){
        
    }
}
