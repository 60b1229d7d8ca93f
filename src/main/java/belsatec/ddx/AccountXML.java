/*
 * Holds one account element read by the Simple XML framework, which fills the annotated private
 * fields directly and needs the public no-argument constructor to create instances. All values
 * stay raw strings, including dates and status. There are getters but no setters, so an instance
 * is read-only once deserialized. Accounts.setAccounts copies a subset of these fields into
 * CAccount for the table.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "account")
public class AccountXML {

    public AccountXML() {
    }
    
    /**
     * id, role, name and country are the only required elements; Simple XML rejects an account
     * element that lacks any of them, while each optional element that is missing is left null.
     */
    @Element(name = "id",required = true)
    private String id;
    
    @Element(name = "role",required = true)
    private String role;
    
    /**
     * subdomain is optional here, yet Accounts reads it for the clicked row, so the selected
     * subdomain can be null.
     */
    @Element(name = "subdomain",required = false)
    private String subdomain;
    
    @Element(name = "name",required = true)
    private String name;
   
    /**
     * address_2, telephone_2, fax, add_date, update_date, api, remote and version are not copied
     * by Accounts.setAccounts, so they never reach the account table.
     */
    @Element(name = "address",required = false)
    private String address;
   
    @Element(name = "address_2",required = false)
    private String address_2;
    
    @Element(name = "city",required = false)
    private String city;
    
    @Element(name = "state",required = false)
    private String state;
    
    @Element(name = "zipcode",required = false)
    private String zipcode;
    
    @Element(name = "country", required = true)
    private String country;
    
    @Element(name = "telephone",required = false)
    private String telephone;
    
    @Element(name = "telephone_2",required = false)
    private String telephone_2;
    
    @Element(name = "fax",required = false)
    private String fax;
    
    @Element(name = "email",required = false)
    private String email;
    
    @Element(name = "timezone",required = false)
    private String timezone;
    
    /**
     * Dates are kept as the text found in the XML, with no parsing or time zone handling here.
     */
    @Element(name = "add_date",required = false)
    private String add_date;
    
    @Element(name = "update_date",required = false)
    private String update_date;
    
    @Element(name = "api",required = false)
    private String api;
    
    @Element(name = "remote",required = false)
    private String remote;
    
    @Element(name = "version",required = false)
    private String version;
    
    @Element(name = "practice_status",required = false)
    private String practice_status;
    
    // getters:
    
    public String getId(){
        return this.id;
    }
    
    public String getRole(){
        return this.role;
    }
    
    public String getSubdomain(){
        return this.subdomain;
    }
    
    public String getName(){
        return this.name;
    }
    
    public String getAddress(){
        return this.address;
    }
    
    public String getAddress_2(){
        return this.address_2;
    }
    
    public String getCity(){
        return this.city;
    }
    
    public String getState(){
        return this.state;
    }
    
    public String getZipcode(){
        return this.zipcode;
    }
    
    public String getCountry(){
        return this.country;
    }
    
    public String getTelephone(){
        return this.telephone;
    }
    
    public String getTelephone_2(){
        return this.telephone_2;
    }
    
    public String getFax(){
        return this.fax;
    }
    
    public String getEmail(){
        return this.email;
    }
    
    public String getTimezone(){
        return this.timezone;
    }
    
    public String getAdd_date(){
        return this.add_date;
    }
    
    public String getUpdate_date(){
        return this.update_date;
    }
    
    public String getApi(){
        return this.api;
    }
    
    public String getRemote(){
        return this.remote;
    }
    
    public String getVersion(){
        return this.version;
    }
    
    public String getPractice_status(){
        return this.practice_status;
    }
}
