/*
 * One styledef record; toString gives its name, which the manager matches case-insensitively.
 */
package DbMAP.utils.drawing.lineDrivers;

class lineDrawerStyleDef
{
String className;
String style;
String parameters;
String styleName;
boolean isStandard;

public String toString()
{
return styleName;
}

}
