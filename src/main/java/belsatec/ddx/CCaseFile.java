/*
 * Serializable holder for one case file's name, creation time, MIME type and originator, matching
 * CaseFileXML field for field but without annotations. All five values are plain strings with no
 * checks, so a field that was never set reads as null.
 */
package belsatec.ddx;

import java.io.Serializable;

public class CCaseFile implements Serializable {
    
    private String image_name;
    
    /**
     * image_created is kept as text; no date format is assumed here.
     */
    private String image_created;
    
    private String image_mime;
    
    private String image_originator;
    
    private String image_originator_name;
 
    // Getters: 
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
    
    // Setters:
    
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
