package DbMAP.utils;

/**
 * Translates world coordinates into screen coordinates.
 **/
public interface CoordTranslator {

    public int InvCalcolaX(double x);

    public int InvCalcolaY(double y);
}
