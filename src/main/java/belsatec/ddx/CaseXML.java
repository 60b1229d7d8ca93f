/*
 * One case element read by the Simple XML framework into annotated private fields, created through
 * the public no-argument constructor. Its ten fields match CCase one for one, so a case can be
 * copied across through paired getters and setters. Dates, status and identifiers all stay
 * strings, and nothing is parsed or checked beyond the presence of required elements.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "case")
public class CaseXML {

    public CaseXML() {
    }

    /**
     * The required elements are lab_id, case_id, practice_id, add_date and patient_external_id;
     * Simple XML fails the read when any of them is missing.
     */
    @Element(name = "lab_id", required = true)
    private String lab_id;

    @Element(name = "case_id", required = true)
    private String case_id;

    @Element(name = "practice_id", required = true)
    private String practice_id;

    @Element(name = "add_date", required = true)
    private String add_date;

    /**
     * Optional elements left out of the XML stay null, so readers of update_date, cancelled_date,
     * cancelled_by, status and patient_name must allow for null.
     */
    @Element(name = "update_date", required = false)
    private String update_date;

    @Element(name = "cancelled_date", required = false)
    private String cancelled_date;

    @Element(name = "cancelled_by", required = false)
    private String cancelled_by;

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "patient_external_id", required = true)
    private String patient_external_id;

    /**
     * patient_name is optional while patient_external_id is required, so the external id is the
     * one patient value that every parsed case carries.
     */
    @Element(name = "patient_name", required = false)
    private String patient_name;

    // getters:
    public String getLab_id() {
        return this.lab_id;
    }

    public String getCase_id() {
        return this.case_id;
    }

    public String getPractice_id() {
        return this.practice_id;
    }

    public String getAdd_date() {
        return this.add_date;
    }

    public String getUpdate_date() {
        return this.update_date;
    }

    public String getCancelled_date() {
        return this.cancelled_date;
    }

    public String getCancelled_by() {
        return this.cancelled_by;
    }

    public String getStatus() {
        return this.status;
    }

    public String getPatient_external_id() {
        return this.patient_external_id;
    }

    public String getPatient_name() {
        return this.patient_name;
    }

    //setters:
    public void setLab_id(String id) {
        this.lab_id = id;
    }

    public void setCase_id(String id) {
        this.case_id = id;
    }

    public void setPractice_id(String id) {
        this.practice_id = id;
    }

    public void setAdd_date(String date) {
        this.add_date = date;
    }

    public void setUpdate_date(String date) {
        this.update_date = date;
    }

    public void setCancelled_date(String date) {
        this.cancelled_date = date;
    }

    public void setCancelled_by(String name) {
        this.cancelled_by = name;
    }

    public void setStatus(String stat) {
        this.status = stat;
    }

    public void setPatient_external_id(String ext_id) {
        this.patient_external_id = ext_id;
    }

    public void setPatient_name(String name) {
        this.patient_name = name;
    }
}
