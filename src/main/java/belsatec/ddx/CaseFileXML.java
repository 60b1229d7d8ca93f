/*
 * One file entry for the Simple XML framework, read into the annotated fields through the public
 * no-argument constructor. Unlike AccountXML it also has setters, so it can be filled by hand.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;

public class CaseFileXML {
    
    /**
     * The first four elements are required, so Simple XML rejects an entry that lacks any of them;
     * only image_originator_name may be absent, and it then stays null.
     */
    @Element(name = "image_name",required = true)
    private String image_name;
    
    @Element(name = "image_created",required = true)
    private String image_created;
    
    /**
     * The MIME type is kept as given, with no check on its form.
     */
    @Element(name = "image_mime",required = true)
    private String image_mime;
    
    @Element(name = "image_originator",required = true)
    private String image_originator;
    
    @Element(name = "image_originator_name",required = false)
    private String image_originator_name;

    public CaseFileXML() {
    }
    
    // getters
    public String getImage_name(){
        return this.image_name;
    }
    public String getImage_created(){
        return this.image_created;
    }
    public String getImage_mime(){
        return this.image_mime;
    }
    public String getImage_originator(){
        return this.image_originator;
    }
    public String getImage_originator_name(){
        return this.image_originator_name;
    }
    
    //setters
    public void setImage_name(String name){
        this.image_name = name;
    }
    public void setImage_created(String date){
        this.image_created = date;
    }
    public void setImage_mime(String mime){
        this.image_mime = mime;
    }
    public void setImage_originator(String name){
        this.image_originator = name;
    }
    public void setImage_originator_name(String name){
        this.image_originator_name = name;
    }
}
