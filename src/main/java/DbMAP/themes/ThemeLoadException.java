package DbMAP.themes;

/**
 * Thrown when a theme cannot be read from the project XML: the layer or the theme is missing, or
 * one of its values is not usable.
 */
public class ThemeLoadException extends Exception
{
	public ThemeLoadException(String message)
	{
		super(message);
	}
}
