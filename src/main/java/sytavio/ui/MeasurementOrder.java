package sytavio.ui;

import java.util.LinkedList;
import java.util.ListIterator;

import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;

public class MeasurementOrder {
    /**
     * This class defines an order in which the measurements
     * are recorded in the board/chart.
     */

    // List of measurement locations
    private LinkedList m_List = new LinkedList();
    
    
    /**
     * Returns the entry after the first one matching tooth and loc, or null when there is no match
     * or the match is last.
     */
    public MeasurementLocator next(ToothSiteType tooth,PerioLocType loc){
        ListIterator i = m_List.listIterator();
        while(i.hasNext()){
            MeasurementLocator t = (MeasurementLocator) i.next();
            if(t.m_Location == loc && t.m_Tooth == tooth){
                if(i.hasNext()){
                    t = (MeasurementLocator) i.next();
                    return t;
                }
            }
        }
        return null;
    }
    
    /**
     * t holds two-digit FDI tooth codes, each optionally followed by "**"; l holds a two-letter
     * site code at the same offsets. Example: t="18**17", l="DB??XB" gives 18/DB with blip 1, then
     * 17/XB with blip 0.
     */
    public MeasurementOrder(String t,String l){
        // Loop through tooth and location strings
        // adding.
        int i = 0;
        while(i < t.length()){
            String st = t.substring(i,i+2);
            String sl = l.substring(i,i+2);
            i+=2;
            PerioLocType loc = null;
            if(sl.equals("DB")){loc = PerioLocType.PERIO_DB;}
            if(sl.equals("XB")){loc = PerioLocType.PERIO_B;}
            if(sl.equals("MB")){loc = PerioLocType.PERIO_MB;}
            if(sl.equals("DL")){loc = PerioLocType.PERIO_DL;}
            if(sl.equals("XL")){loc = PerioLocType.PERIO_L;}
            if(sl.equals("ML")){loc = PerioLocType.PERIO_ML;}
            if(sl.equals("XM")){loc = PerioLocType.PERIO_M;}
            if(sl.equals("XD")){loc = PerioLocType.PERIO_D;}
            // An unknown site code rejects the whole order.
            if(loc == null){
                throw new IllegalArgumentException();
            }
            
            // Blip is ** if there is one here and
            // if not then 0
            int blip = 0;
            // A blip marker is only read when one follows the tooth code, so the final entry
            // needs no trailing characters.
            if(t.startsWith("**", i)){
                blip = 1;
                i+=2;
            }
            ToothSiteType tn = Mouth.fromFDICode(Integer.parseInt(st));
            m_List.add(new MeasurementLocator(tn,loc,blip));
        }
        
        
        
    }
}
