package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.http.HttpDateFormat;

import java.util.List;

/**
 * Removes timed-out stateful sessions and unused cached instances from
 * the application's EJB homes, and closes unused MDB containers.
 * Does its work only on every sixth run.
 */
public class EJBHomeCleanupTask
  implements Runnable
{
	protected EjbApplicationModule application;
	protected int counter;
	protected int threshold;
	
	public void run()
	{
    	// With threshold 5, runs 1 to 5 return at once. The sixth run does the work and resets the
    	// counter.
    	if ( counter++ < threshold)
    		return;
    	
    	counter = 0;
    						
		List v = application.exposedHomes;
		long idle = HttpDateFormat.getCurrentTimeLong();

		for (int e = 0; e < v.size(); e++)
		{
			Object o = v.get(e);
			
			if (o instanceof StatefulSessionEJBHome)
			{
				StatefulSessionEJBHome home = (StatefulSessionEJBHome) o;

				// If a home's idleTime plus its timeout is before now, stamp it with now and clean
				// it. An idleTime in the future is pulled back to now.
				if ( home.idleTime + home.timeout < idle )
				{
					home.idleTime = idle;
					
					home.removeTimedOutSessions();
				}
				else if ( home.idleTime > idle )
					home.idleTime = idle;

			}
			else
			{
				// Anything that is not a stateful session home must be an AbstractEJBHome, or the
				// cast throws.
				AbstractEJBHome aeh = (AbstractEJBHome)o;
			  		
				if ( aeh.idleTime + aeh.timeout < idle )
				{
					aeh.idleTime = idle;
						
					aeh.removeUnusedCache(false);
				}
				else if ( aeh.idleTime > idle )
					aeh.idleTime = idle;
			}
		}
		
		// Holds the application lock while walking its modules.
		synchronized ( application )
		{
			// remove unused mdb container objects
			for (int i = 0; i < application.modules.size(); i++)
				 ((EjbDeployment)application.modules.get(i)).closeMdbContainers();
		}
	}
	
	private final void initThreshold()
	{
		threshold = 5;
	}
	
	public EJBHomeCleanupTask(EjbApplicationModule application)
	{
		initThreshold();
		this.application = application;
	}
}
