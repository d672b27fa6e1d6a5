package DbMAP.utils.drawing.lineDrivers;

/**
 * Describes one parameter of a style for building an input prompt. Type is one of the CLDP_TYPE_
 * codes and is stored as given.
 */
public class customLineDrawerParam
{

/*
 * Data types of a parameter.
 */
    /** A String */
    public static final int CLDP_TYPE_STRING = 1;

    /** A double */
    public static final int CLDP_TYPE_DOUBLE = 2;

    /** An unsigned double */
    public static final int CLDP_TYPE_UDOUBLE = 3;

    /** An integer */
    public static final int CLDP_TYPE_INT = 4;

    /** An unsigned integer */
    public static final int CLDP_TYPE_UINT = 5;

    /** A color */
    public static final int CLDP_TYPE_COLOR = 6;

/*
 * Defines the atributes of a parameter
 */

    private int type;
    /**
     * Short label. The description holds the longer help text.
     */
    private String prompt;
    private String description;
    /**
     * True if the style cannot be drawn without a value for this parameter.
     */
    private boolean required;

public customLineDrawerParam(int type, String prompt, String description, boolean required)
{
this.type = type;
this.prompt = prompt;
this.description = description;
this.required = required;
}

// ---------------------------------
/** Gets the type.
*/
// ---------------------------------
public int getType()
{return type;}

// ---------------------------------
/** Gets the prompt.
*/
// ---------------------------------
public String getPrompt()
{return prompt;}

// ---------------------------------
/** Gets the description.
*/
// ---------------------------------
public String getDescription()
{return description;}

// ---------------------------------
/** Gets true if the value is required.
*/
// ---------------------------------
public boolean getRequired()
{return required;}

}
