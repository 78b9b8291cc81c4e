/*
 * A Thing for one shared document. Once init runs, it listens to its own property changes and asks
 * its DocModel to refresh the listeners whenever "translation" changes. setModel must be called
 * before such a change arrives; otherwise the call on dM throws and is only printed.
 */
package ants.move.core.models.doc;

import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

public class DocThing extends Thing implements PropertyChangeListener
{
    private DocModel dM;
    private String myId;

    public DocThing()
    {
    }

    public void init()
    {
        super.addPropertyChangeListener(this);
        myId = super.getContext().getThing();
    }

    public void setModel(DocModel aux)
    {
        dM = aux;
    }

    public DocModel getModel()
    {
        return dM;
    }

    public void propertyChange(PropertyChangeEvent pE)
    {
	  String propName = pE.getPropName();

	  try
	  {
	   if (propName.equals("translation"))
	   {
	    dM.refreshThing(myId);
	   }

	  } catch (Exception ex)
	  {
	   ex.printStackTrace();
	  }
	}

	public void destroy()
	{
		super.destroy();
	}
}
