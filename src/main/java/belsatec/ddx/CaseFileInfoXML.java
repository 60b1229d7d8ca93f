/*
 * Maps a content root to its files list; despite their names getCaseList and setCaseList return
 * and replace the file list, which stays null when the files element is absent.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "content")
public class CaseFileInfoXML {

    @ElementList(name="files", required=false)
    private List<CaseFileXML> fileList;
    
    public CaseFileInfoXML(){   
    }
    
    public List<CaseFileXML> getCaseList(){
        return this.fileList;
    }
    
    public void setCaseList(List<CaseFileXML> fileList){
        this.fileList = fileList;
    }
}
