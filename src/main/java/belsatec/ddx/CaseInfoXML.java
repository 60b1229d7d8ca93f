/*
 * Maps a content root to its cases list; the list stays null when the cases element is missing,
 * and setCaseList swaps in the given list object.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "content")
public class CaseInfoXML {
    
    @ElementList(name="cases", required=false)
    private List<CaseXML> caseList;
    
    public CaseInfoXML(){   
    }
    
    public List<CaseXML> getCaseList(){
        return this.caseList;
    }
    
    public void setCaseList(List<CaseXML> caseList){
        this.caseList = caseList;
    }
    
    
}
