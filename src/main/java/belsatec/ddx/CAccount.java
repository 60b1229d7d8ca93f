/*
 * Holds thirteen account properties as plain strings behind getters and setters, with no checks:
 * each setter accepts null or any text and each getter returns exactly what was last set. Being
 * Serializable with only String fields, a whole account travels through Java serialization with
 * every field, null ones included.
 */
package belsatec.ddx;

import java.io.Serializable;

/**
 * Serializable copy of an account, with the fields of AccountXML that the account tables show, but
 * no XML mapping. Every field is null until its setter is called.
 */
public class CAccount implements Serializable {

    /**
     * The id is kept as text, not a number, so any identifier form fits.
     */
    private String id;
    private String name;
    private String role;
    private String subdomain;
    private String address;
    private String city;
    private String state;
    private String zipcode;
    private String country;
    private String telephone;
    private String email;
    private String timezone;
    /**
     * The underscore name is kept by getPractice_status and setPractice_status, so the bean
     * property is named practice_status.
     */
    private String practice_status;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getRole() {
        return this.role;
    }

    public String getSubdomain() {
        return this.subdomain;
    }

    public String getAddress() {
        return this.address;
    }

    public String getCity() {
        return this.city;
    }

    public String getState() {
        return this.state;
    }

    public String getZipcode() {
        return this.zipcode;
    }

    public String getCountry() {
        return this.country;
    }

    public String getTelephone() {
        return this.telephone;
    }

    public String getEmail() {
        return this.email;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public String getPractice_status() {
        return this.practice_status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setPractice_status(String practice_status) {
        this.practice_status = practice_status;
    }
}
