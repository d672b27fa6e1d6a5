package DbMAP.utils.drawing.lineDrivers;

/**
 * Describes the styles a line drawer class offers and their parameters. For one style,
 * paramsFormat and paramsUnformat convert between the parameter text stored in a styledef and an
 * array of values.
 */
public interface customLineDrawerDescriber
{
// ---------------------------------
/** Gets the styles available from this object */
// ---------------------------------
public java.lang.String[] getStyles();

// ---------------------------------
/** Gets descriptions of the styles available from this object */
// ---------------------------------
public java.lang.String[] getStyleDescriptions();

// ---------------------------------
/** Gets the description of the parameters for a give style */
// ---------------------------------
public customLineDrawerParam[] getParams(String style);

// ---------------------------------
/** Translate an array of parameters into a text */
// ---------------------------------
public java.lang.String paramsFormat(java.lang.String style, Object[] params);

// ---------------------------------
/** Translate a text into an array of parameter */
// ---------------------------------
public java.lang.Object[] paramsUnformat(java.lang.String style, String str);
}
