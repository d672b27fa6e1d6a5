package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.Geom;

import java.awt.Color;
import java.awt.Graphics;

/** This applet provide a very simple scale indicator. 

Parameters: they allow you to compute the scale factor in case of unusual units and to change default strings where needed:<br>
<PRE>
 * meterConversionFactor: the factor to be used to convert data units to meters. Set it to 1.0 if the default
 used in dbmap to compute scaling factor should apply (default value)
 * labelForUnit_1: label for the basic units meantioned in "meterConversionFactor" (the default is "mt")
 * labelForUnit_1000: label for the (1000xbasic) units meantioned in "meterConversionFactor" (the default is "km")
 * labelForUnit_0_01: label for the (0.01xbasic) units meantioned in "meterConversionFactor" (the default is "cm")
 * labelForUnit_0_001: label for the (0.001xbasic) units meantioned in "meterConversionFactor" (the default is "mm")
 </PRE>
<P>
*/

public class sitapplet_scalimetro extends sitapplet_base
{
  // Locally-accessible variables
  private boolean repaintNeeded=true;
  private String label="";
  private sitapplet_main applet=null;
  private double meterConversionFactor; // map units in meters
  private String unitLabelMeters="mt";
  private String unitLabelKilometers="km";
  private String unitLabelCentimeters="cm";
  private String unitLabelMillimeters="mm";


    public void init()
    {
     meterConversionFactor=1.0;
     if (getParameter("meterConversionFactor")!=null)
       try{meterConversionFactor=Double.valueOf(getParameter("meterConversionFactor")).doubleValue(); }catch(NumberFormatException E){;}
      if (getParameter("labelForUnit_1")!=null)unitLabelMeters=getParameter("labelForUnit_1");
      if (getParameter("labelForUnit_1000")!=null)unitLabelKilometers=getParameter("labelForUnit_1000");
      if (getParameter("labelForUnit_0_01")!=null)unitLabelCentimeters=getParameter("labelForUnit_0_01");
      if (getParameter("labelForUnit_0_001")!=null)unitLabelMillimeters=getParameter("labelForUnit_0_001");

     // Mother class call
     super.init();
     setLayout(null);
    }


  /** Repaint computing scale if needed  */
  public void paint(Graphics g)
    {
     super.paint(g);
     if (repaintNeeded && (applet!=null))
     {
       int i;

       // determine the size
       double logTen=Math.log(10.0);
       double distanceInMeters=0.0, mantissa=0.0;
       long power=0;
       // With geographic coordinates, the width is measured along the horizontal center line;
       // otherwise the x extent is used directly.
       if (!applet.isGeoCoords())
          distanceInMeters=applet.getXMax()-applet.getXMin();
           else
          {
            double ycenter=applet.getYMin()+(applet.getYMax()-applet.getYMin())/2;
            distanceInMeters=Geom.geoDistance(applet.getXMin(),ycenter,
                                               applet.getXMax(),ycenter);

          }
       distanceInMeters/=meterConversionFactor;
       // The floor rounds down, also below 1. Example: 4500 gives log10 of 3.65, so power is 3,
       // normalized is 4.5, mantissa is 1.0, and the bar step is 1000.
       power=(long)Math.floor(Math.log(distanceInMeters)/logTen);  // integer part of logarithm
       // here we have number=mantissa*10^power
       double normalized=(distanceInMeters)/Math.pow(10.0,power);
       mantissa=computeMantissa(normalized,power); // 0.5, 1.0 or 0.0
       // Pixels per unit across the map applet's width. Example: 800 px over 4500 gives 0.178, so
       // a 1000 step is 177 px.
       double pixelSize=((double)applet.getWidth())/distanceInMeters;
       double xLength=mantissa*Math.pow(10.0,power)*pixelSize;
       int stepWidth=(int)xLength;
       int applet_width=getBounds().width;
       // A zero step, from a 0.0 mantissa or a very small pixel length, becomes one full-width
       // step so the division below never divides by zero.
       if (stepWidth==0) stepWidth=applet_width;
       // Only whole steps are drawn; any leftover width stays blank.
       int Steps=applet_width/stepWidth;
       int xPos=5, yPos=20;
       int y0=1;
       int height=getBounds().height-3;
       for(i=0;i<Steps;i++)
          {
            // Even steps are plain white; odd steps have a black top half, giving the alternating
            // bar.
            if (i%2==0)
              {
               g.setColor(new Color(255,255,255));
               g.fillRect(1+stepWidth*i,y0+1,stepWidth-1,height-1);
               }
             else
              {
               g.setColor(new Color(0,0,0));
               g.fillRect(1+stepWidth*i,y0+1,stepWidth-1,height/2);
               g.setColor(new Color(255,255,255));
               g.fillRect(1+stepWidth*i,y0+height/2,stepWidth-1,height/2+1);

              }
            g.setColor(new Color(0,0,0));
            g.drawRect(stepWidth*i,y0,stepWidth,height);
          }
         g.setColor(new Color(0,0,0));
         g.drawString(label, 5, height-2);
     }
    } // end paint

  public void sitevent_ViewChanged(sitapplet_main Applet)
   {
    super.sitevent_ViewChanged(Applet);
    applet=Applet;
    repaintNeeded=true;
    repaint();
   }

  /** Picks 0.5 or 1.0 as mantissa for the normalized range and sets the label with the matching unit */
  private double computeMantissa(double range,long power)
   {
     double mantissacalc=0.0,mantissa=0.0;
     double logTen=Math.log(10.0);
     // A normalized value in [1,3] gives 0.5 and one in (3,10] gives 1.0; anything else leaves
     // 0.0.
     if ((range>=1) && (range<=3)) mantissa=0.5;
       else if ((range>3) && (range<=10)) mantissa=1.0;
     double powerOfTen=Math.pow(10.0,power);
     Double extractedNumber;
     // The unit follows 10^power: 1 to 999 uses the base unit, 1000 and up uses the 1000x unit,
     // then the 0.01x and 0.001x units. Example: power 3 with mantissa 1.0 gives "1.0 km".
     if ((powerOfTen>=1) && (powerOfTen<=999))
       {
        extractedNumber=new Double(mantissa*Math.pow(10.0,power));
        label=extractedNumber.toString()+" "+unitLabelMeters;
       }
      else if (powerOfTen>=1000)
         {
           extractedNumber=new Double(mantissa*Math.pow(10.0,power-3));
           label=extractedNumber.toString()+" "+unitLabelKilometers;
         }
       else if ((powerOfTen>=0.01) && (powerOfTen<=0.9999))
        {
           extractedNumber=new Double(mantissa*Math.pow(10.0,power+2));
           label=extractedNumber.toString()+" "+unitLabelCentimeters;
         }
        else if (powerOfTen<0.01)
          {
           extractedNumber=new Double(mantissa*Math.pow(10.0,power+3));
           label=extractedNumber.toString()+" "+unitLabelMillimeters;
         }

      return mantissa;
    }

  public void sitevent_Drawing(sitapplet_main Applet,Graphics g,boolean Print_mode)
    {
     super.sitevent_Drawing(Applet,g,Print_mode);
     // Repaints after each on-screen map drawing so the bar follows the map; print drawing is
     // skipped.
     if (Print_mode==false) repaint();
    }


}
