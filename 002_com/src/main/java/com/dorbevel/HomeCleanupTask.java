/*
 * Periodic task that works only on every sixth run. It walks the module's EJB components and
 * cleans those whose cleanup interval has elapsed: stateful session homes get cleanup(), and every
 * other component is cast to AbstractEJBHome and gets removeUnusedCache(false). Each home's
 * cleanupTime records when it was last cleaned. After the sweep it starts the message beans of
 * each deployed EJB jar.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.http.HttpDateFormat;

import java.util.List;

public class HomeCleanupTask implements Runnable
{
  protected EjbModule ejbContainer;
  protected int tickCount;
  protected int tickInterval = 5;

  public HomeCleanupTask(EjbModule ejbContainer)
  {
    this.ejbContainer = ejbContainer;
  }

  public void run()
  {
    // Trace from tickCount 0: calls seeing 0 to 4 return, the call seeing 5 goes on, and the
    // counter is reset to 0, so work happens on every sixth call.
    if (tickCount++ < tickInterval)
      return;
    tickCount = 0;

    List ejbComponents = ejbContainer.ejbComponents;
    long current = HttpDateFormat.getCurrentTime();
    for (int i = 0; i < ejbComponents.size(); i++)
    {

      Object o = ejbComponents.get(i);
      if (o instanceof com.dorbevel.server.ejb.StatefulSessionEJBHome)
      {
        StatefulSessionEJBHome home = (StatefulSessionEJBHome) o;
        long statefulHar = home.cleanupTime;
        // With cleanupTime 1000 and an interval of 60000, cleanup runs on the first tick where
        // current is past 61000.
        if (statefulHar + ((AbstractEJBHome) home).cleanupInterval < current)
        {
          home.cleanupTime = current;
          home.cleanup();
        }
        else if (statefulHar > current)
        {
          // A cleanupTime later than the current time is pulled back to now, so the next interval
          // is measured from the present.
          home.cleanupTime = current;
        }

      }
      else
      {
        AbstractEJBHome home = (AbstractEJBHome) ejbComponents.get(i);
        long statelessHar = home.cleanupTime;

        if (statelessHar + home.cleanupInterval < current)
        {
          home.cleanupTime = current;
          home.removeUnusedCache(false);
        }
        else if (statelessHar > current)
        {
          home.cleanupTime = current;
        }

      }
    }
    // ejbJars is walked while holding the module's monitor.
    synchronized (ejbContainer)
    {

      for (int i = 0; i < ejbContainer.ejbJars.size(); i++)
      {
        EjbDeploymentManager app = (EjbDeploymentManager) ejbContainer.ejbJars.get(i);
        app.startMessageBeans();
      }
    }

  }

}
