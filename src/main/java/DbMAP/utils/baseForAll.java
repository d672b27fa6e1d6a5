package DbMAP.utils;

import java.applet.Applet;

/**
 * Common base of every applet of the suite: a plain java.applet.Applet.
 **/
public class baseForAll extends Applet {
}
