/*
 * Holds a named search: a description, a where clause, an optional browse statement and an ordered
 * list of prompted parameters added one at a time through addParam. Equality compares all of
 * these, and Vector.equals compares the parameter lists element by element through the inner
 * class's equals.
 */
package DbMAP;

import java.util.Objects;
import java.util.Vector;

public class SearchDef {

    /**
     * One prompted parameter of a search. It is an inner class, so each instance is tied to the
     * SearchDef that created it.
     */
    public class SearchDefParam {
        public String pName = null;
        public String pPrompt = null;
        public String pDescription = null;
        public boolean pOptional = false;
        public String pValuesSelect = null;


        public SearchDefParam (
                String nameTmp, 
                String promptTmp, 
                String descriptionTmp, 
                boolean optional, 
                String valuesSelectTmp){
                
            pName = nameTmp;
            pPrompt = promptTmp;
            pDescription = descriptionTmp;
            pValuesSelect = valuesSelectTmp;
            pOptional = optional;
        }            

        /**
         * Every string field is compared null-safely, so two params whose prompts are both null
         * still count as equal.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof SearchDefParam)) return false;
            SearchDefParam p = (SearchDefParam) obj;
            return Objects.equals(pName, p.pName) && Objects.equals(pPrompt, p.pPrompt) && Objects.equals(pDescription, p.pDescription)
                && pOptional == p.pOptional && Objects.equals(pValuesSelect, p.pValuesSelect);
        }
    }

    public String sName = null;
    public String sDescription = null;
    public String sWhere = null;
    /**
     * Stays null until the first addParam call, then holds SearchDefParam elements in insertion
     * order.
     */
    public Vector parameters = null;
    public String sBrowseStatement = null;

    public SearchDef(String nameTmp, String descriptionTmp, String myWhere, String myBrowseStatement){
        sName = nameTmp;
        sDescription = descriptionTmp;
        sWhere = myWhere;
        sBrowseStatement = myBrowseStatement;
    }

    /**
     * Always appends, so calling it twice with the same arguments gives two equal entries rather
     * than one.
     */
    public void addParam(String sQueryNameTmp, String promptTmp, String descriptionTmp, boolean optional, String valuesSelectTmp){
        SearchDefParam newParam = new SearchDefParam(sQueryNameTmp, promptTmp, descriptionTmp, optional, valuesSelectTmp); 
        if(parameters == null)
            parameters = new Vector();
        parameters.addElement(newParam);
    }
    
    public String toString(){
        return sName;
    }

    /**
     * An argument that is not a SearchDef raises ClassCastException, which the handler turns into
     * false.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
            
        boolean isEqual = false;
        try {
            SearchDef t = (SearchDef) obj;
                
            isEqual = true;
            if(isEqual) isEqual = sName.equals(t.sName);
            if(isEqual) isEqual = sDescription.equals(t.sDescription);
            if(isEqual) isEqual = sWhere.equals(t.sWhere);
            if(isEqual) {
                // The browse statement may be null on this side; two nulls count as equal.
                if(sBrowseStatement != null)
                    isEqual = (isEqual && sBrowseStatement.equals(t.sBrowseStatement));
                else
                    isEqual = (isEqual && t.sBrowseStatement == null);
            }
            // Parameters are created lazily, so either side may have none.
            if(isEqual) isEqual = (parameters == null) ? (t.parameters == null) : parameters.equals(t.parameters);
        }
        catch(ClassCastException e) {
            isEqual = false;
        }
            
        return isEqual;
    }

}
