/*
 * Maps a response root to its accounts list for Simple XML; with required false, a response
 * without accounts leaves the list null, so callers need a null check.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response")
public class AccountsInfoXML {
    
    @ElementList(name="accounts", required=false)
    private List<AccountXML> accountList;
    
    public AccountsInfoXML(){   
    }
    
    public List<AccountXML> getAccountList(){
        return this.accountList;
    }
    
    public void setAccountList(List<AccountXML> accountList){
        this.accountList = accountList;
    }
    
    
}
