package ants.move.core.views.banner;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.MOVECoreApplet;
import ants.move.core.models.banner.BannerListener;
import ants.move.core.models.banner.BannerModel;
import ants.move.core.teacher.banner.BannerWindow;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;
import ants.move.core.views.ViewInterface;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Hashtable;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInMFString;
import vrml.external.field.EventOutSFBool;

/**
 * Title:        ANTS II: The MOVE Tool
 * Description: This class implements the VRML view representation and behavior of a Banner Model.
 * @see BannerModel
 * @see BannerListener
 */

public class  BannerView extends DynamicObject implements ViewInterface, BannerListener, VRMLEventListener{

  private Node[] node;
  private EventInMFString urlTex;
  private String[] tex = new String[1];

  private BannerModel bM;
  private Place place;
  private Browser browser;
  private DynamicObject root;
  private String src;
  private String codeBase;
  private EventOutSFBool TS;

/**
 * init obtains the internal VRML browser and all of the methods and things required to load the
 * 3D representation of a a BannerModel object. It looks up the model in the place, loads the VRML
 * representation, shows the current image and registers this view as a listener of the model.
 * If no model can be found an error message is printed.
 *
 * @param h The Hashtable containing <browser>,<src>,<place>,<root> and <MOVECoreApplet>
 * @see loadVRMLRepresentation
 */

  public void init(Hashtable h) {
     try {
	     browser =(Browser)h.get("browser");
       	src=(String)h.get("src");
	     place=(Place)h.get("place");
	     root=(DynamicObject)h.get("root");
       	codeBase = ((MOVECoreApplet)h.get("MOVECoreApplet")).getCodeBase().toString();

	     // A missing model makes bM.getImage below throw, which ends init in the catch with the
	     // view unregistered.
	     bM = (BannerModel)place.getModel(src);
       	if(bM==null)
       	{
         	System.err.println("EXCEPTION CAPTURING MODEL: BANNER");
       	}

	     // Must run before setImage, which writes through urlTex set up there.
	     loadVRMLRepresentation();
	     setImage(bM.getImage());
	     bM.addBannerListener(this);

          System.err.println("[MOVE] - Banner VRML view initialized.");
     }
     catch (Exception e) {
         System.err.println("[MOVE] - Error initializing banner view:" + e);
     }
  }

/**
 * Loads the banner's VRML file and appends the script node that routes new image urls to the
 * texture. It then adds a touch sensor, placed by the model's properties, whose events open the
 * banner control window.
 *
 */

  public void loadVRMLRepresentation(){
    String vrml=new String();
    String aux=new String();
    byte[] buf=new byte[1024];

    try
    {
     URL u=new URL(codeBase+"resources/things/banner.v01.wrl");

     BufferedInputStream in=new BufferedInputStream(u.openStream());
     int count;
     try {
     while( (count=in.read(buf,0,buf.length)) != -1)
     {
       // A short read fills only count bytes; the rest of buf still holds the previous chunk, so
       // it is cut to count bytes before appending.
       aux=new String(buf);
       if(count!=buf.length)
       {
         byte[] finalBuf=new byte[count];
         for(int i=0;i<count;i++)
         {
           finalBuf[i]=buf[i];
         }
         aux=new String(finalBuf);
       }
       vrml=vrml+aux;
     }
     } finally {
       in.close();
     }

     // The appended script forwards each tex value to TEXTURE.set_url, so the .wrl file must DEF a
     // node named TEXTURE.
     aux= "  \n"+
			"DEF script Script{\n"+
			"  eventIn MFString tex\n"+
   			"  eventOut MFString picture\n"+
   			"  url \"javascript: \n"+
			"    function tex()\n"+
      		"    {picture=tex;}\""+
			"}\n"+
			"ROUTE script.picture TO TEXTURE.set_url\n"+
			"\n";

      vrml=vrml+aux;

      node = browser.createVrmlFromString(vrml);
			
	  // The script was appended last, so it is the last root node created from the string.
	  urlTex = (EventInMFString)node[node.length-1].getEventIn("tex");


      // The model's properties are inserted verbatim as VRML field values, so each must be valid
      // text for that field, such as "0 1 0" for translation.
      String am= " Transform"+"\n"+
                 "{"+"\n"+
                 "translation "+((Thing)bM).getProperty("translation")+"\n"+
                 "rotation "+((Thing)bM).getProperty("rotation")+"\n"+
                 "scale "+((Thing)bM).getProperty("scale")+"\n"+
                 "children ["+"\n"+
                 "       DEF TS1 TouchSensor{}"+"\n"+
                 "]"+"\n"+
                 "}"+"\n"+
                 "DEF TS2 Script{"+"\n"+
                 "  eventIn SFBool active" + "\n" +
                 "  eventOut SFBool eOut"+"\n" +
                 "  url \"javascript: \n" +
                 " function active(value)" + "\n" +
                 " { if (eOut == TRUE) eOut=FALSE;"+"\n" +
                 "     else eOut=TRUE;}\"" +
                 "}" +
                 "\n" +
                 "ROUTE TS1.isActive TO TS2.active" +"\n"+
                 "\n"


                 ;
      Node[] m;
      m= browser.createVrmlFromString(am);

      // m[0] is the Transform and m[1] the TS2 script. TS2 flips eOut on each isActive event, so
      // one click (press, then release) sends TRUE then FALSE when eOut starts FALSE.
      TS = (EventOutSFBool)m[1].getEventOut("eOut");

      VRMLZone z=new VRMLZone();
      z.addVRMLEventListener(this,src);
      TS.advise(z,src);
      root.setaddChValue(m);

      // The banner nodes become children of the Transform, so they share its translation, rotation
      // and scale.
      EventInMFNode eI = (EventInMFNode) m[0].getEventIn("addChildren");
      eI.setValue(node);


     }
     catch(Exception e)
     {
       System.err.println("Exception occured loading banner representation file: ");
       e.printStackTrace();
     }
  }

/**
 * setImage sends the passed image url to the texture of the VRML representation.
 *
 * @param img String representation of the URL of the image to show.
 */

  public void setImage(String img) {
    // The single-element array is reused on every call.
    tex[0]=img;
    urlTex.setValue(tex);
  }

/**
 * Retrieves the reference for the BannerModel that this View Object is observing.
 *
 * @return The BannerModel instance associated with this view.
 */

  public BannerModel getModel() {
    return bM;
  }

/**
 * Stops this view from listening to its BannerModel.
 */

  public void destroy() {
    // Only unregisters from the model; nothing is removed from the VRML scene.
    bM.removeBannerListener(this);
  }

/**
 * if a change of event is received then it raises the open window option.
 */
  
  public void eventPerformed()
  {
     // Opens only on TRUE events, so a press-and-release click opens one window, and only if the
     // place grants the "banner.v01" permission.
     if(TS.getValue()&&place.hasPermission("banner.v01"))
     {  
      Hashtable h=new Hashtable();
      h.put("src",src);
      h.put("place",place);
      h.put("dispName","BANNER");
      BannerWindow b=new BannerWindow();
      b.init(h);
      b.showWin();
     }
  }

}
