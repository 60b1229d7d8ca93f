/*
 * Serializable plain holder for one case, with the same ten string fields as CaseXML but no XML
 * annotations, so values have to be copied in through the setters. Nothing is validated: any field
 * may be null or empty, and dates and status stay unparsed text.
 */
package belsatec.ddx;

import java.io.Serializable;

public class CCase implements Serializable {
    
    /**
     * lab_id, case_id and practice_id are kept as strings, so they compare as text, not as
     * numbers.
     */
    private String lab_id;

    private String case_id;

    private String practice_id;

    private String add_date;

    private String update_date;

    /**
     * cancelled_date and cancelled_by are not tied to each other here; either can be set alone.
     */
    private String cancelled_date;

    private String cancelled_by;

    private String status;
    
    private String patient_external_id;
    
    private String patient_name;
    
    // getters:
    public String getLab_id(){
        return this.lab_id;
    }
    public String getCase_id(){
        return this.case_id;
    }
    public String getPractice_id(){
        return this.practice_id;
    }
    public String getAdd_date(){
        return this.add_date;
    }
    public String getUpdate_date(){
        return this.update_date;
    }
    public String getCancelled_date(){
        return this.cancelled_date;
    }
    public String getCancelled_by(){
        return this.cancelled_by;
    }
    public String getStatus(){
        return this.status;
    }
    public String getPatient_external_id(){
        return this.patient_external_id;
    }
    public String getPatient_name(){
        return this.patient_name;
    }
    
    //setters:
    public void setLab_id(String id){
        this.lab_id = id;
    }
    public void setCase_id(String id){
        this.case_id = id;
    }
    public void setPractice_id(String id){
        this.practice_id = id;
    }
    public void setAdd_date(String date){
        this.add_date = date;
    }
    public void setUpdate_date(String date){
        this.update_date = date;
    }
    public void setCancelled_date(String date){
        this.cancelled_date = date;
    }
    public void setCancelled_by(String name){
        this.cancelled_by = name;
    }
    public void setStatus(String stat){
        this.status = stat;
    }
    /**
     * The setter parameter names differ from the fields, but each setter assigns exactly its own
     * field.
     */
    public void setPatient_external_id(String ext_id){
        this.patient_external_id = ext_id;
    }
    public void setPatient_name(String name){
        this.patient_name = name;
    }
    
}
