/*
 * Describes a map theme as an indexed list of entries, each with a range, a unique value, an
 * on/off switch and drawing styles, all supplied by subclasses through abstract accessors. The one
 * concrete method classifies an expression value by walking the entries in index order and
 * applying each entry's min, max and unique-value tests.
 */
package DbMAP;

public abstract class ThemeDef {

    /*
     * Get/Set methods.
     */
    public abstract String getName();
    public abstract String getDescription();
    public abstract boolean getIsNumeric();
    public abstract String getExpression();
    public abstract int getNumEntries();
    public abstract String getEntryDescription(int i);
    public abstract boolean getEntryOn(int i);
    public abstract void setEntryOn(int i, boolean on);
    public abstract String getEntryRangeMin(int i);
    public abstract String getEntryRangeMax(int i);
    public abstract String getEntryUniqueValue(int i);
    public abstract String getEntryLineColor(int i);
    public abstract String getEntryLineThick(int i);
    public abstract String getEntryPolyFillColor(int i);
    public abstract String getEntryPolyFillStyle(int i);
    public abstract String getEntryPointStyle(int i);
    public abstract String getEntryPointImage(int i);
    public abstract String getEntryPointImageThumbnail(int i);
    
    public abstract void setEntryGenericParams(
            int i, 
            int pLineColor, int pLineThick,
            int pPolyFillColor, int pPolyFillStyle
            );

    public abstract void setEntryPointParams(
            int i, 
            int pPointStyle, String pPointImage, 
            String pPointImageThumbnail
            );

    // Returns the index of the first entry whose min/max range and
    // unique value (where present) all match the given expression value,
    // or -1 if no entry matches or the matching entry is switched off.
    // Numeric themes compare the parsed value; others compare strings.

	public int getEntryIndexForExpression(String expression){

		boolean	found;

        // isnumber turns false for an empty or unparsable expression. exprDouble then stays 0, but
        // every numeric test on a non-empty bound rejects the entry anyway.
        boolean isnumber = true;
        double exprDouble = 0;

        try {
            if(this.getIsNumeric()){
                // An empty string also makes Double.valueOf throw, so control lands in the handler
                // either way.
                if(expression.equals("")) isnumber = false;
                exprDouble = Double.valueOf(expression).doubleValue();
            }
        }
        catch (NumberFormatException e){
            isnumber = false;
        }

		// An entry with no min, max or unique value accepts any expression, so the first such
		// entry catches everything not matched earlier. Example: numeric entries [min 0, max 10]
		// and [min 10, max 20] given "10" return 0, because both bounds are inclusive and index
		// order decides.
		for(int i = 0; i < this.getNumEntries(); ++i){
			found = true;

			//
			// Min check:
			//
			if(found){
				String entryMin = this.getEntryRangeMin(i);
				if((entryMin != null) && (!entryMin.equals(""))){

					if(this.getIsNumeric()){
						if(!isnumber)
							found = false;
						
                        if( (exprDouble < Double.valueOf(entryMin).doubleValue()) )
							found = false;

					}else{

						// Non-numeric themes compare lexicographically, so "9" falls above a max
						// of "10".
						if(expression.compareTo(entryMin) < 0)
							found = false;

					}
				}
			}
			//
			// Max check:
			//
			if(found){
				String entryMax = this.getEntryRangeMax(i);
				if((entryMax != null) && (!entryMax.equals(""))){
					
					if(this.getIsNumeric()){
						if(!isnumber)
							found = false;

						if( (exprDouble > Double.valueOf(entryMax).doubleValue()) )
							found = false;

					}else{

						if(expression.compareTo(entryMax) > 0)
							found = false;

					}
				}
			}

			//
			// Unique value check:
			//
			if(found){
				String entryUnique = this.getEntryUniqueValue(i);
				if((entryUnique != null)&&(!entryUnique.equals(""))){
					
					if(this.getIsNumeric()){
						if(!isnumber)
							found = false;

						if( (exprDouble != Double.valueOf(entryUnique).doubleValue()) )
							found = false;

					}else{

						if(expression.compareTo(entryUnique) != 0)
							found = false;

					}
				}
			}

			if(found)
				return (this.getEntryOn(i))? i : -1;
		}

		return -1;
	}

}
