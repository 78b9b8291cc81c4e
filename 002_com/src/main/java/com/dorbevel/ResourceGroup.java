/*
 * Collects EJB jar descriptors in the order they are added and answers bean lookups across all of
 * them. initializeAll makes two passes, loading every bean class before it validates entity beans,
 * and each lookup walks the list from front to back.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResourceGroup implements DeploymentLookup
{
  /**
   * Created on the first findBean call and reused after that.
   */
  private DatabaseSchema defaultGroup;
  private List entries = new ArrayList();

  /**
   *  Collect the matching beans of all registered descriptors.
   */
  public Collection findBeans(String name,
                            String remoteClass,
                            String remoteHome,
                            String localClass,
                            boolean local)
    throws InstantiationException
  {
    ArrayList result = new ArrayList();
    // Every descriptor appends into one result list, so matches keep descriptor order; if none
    // match, the list is empty.
    for(int i=0; i< entries.size(); i++)
      ((EjbJarDescriptor) entries.get(i)).collectMatchingBeans(result, name, remoteClass, remoteHome, localClass, local);

    return result;
  }

  public void initializeAll() throws InstantiationException {
    // first load every bean class, then validate the entity beans

    // 1.
    for(int i=0; i<entries.size(); i++) {
      List beans = ((EjbJarDescriptor)entries.get(i)).getBeans();
      for(int j=0; j<beans.size(); j++)
      {
        BeanDeployment bd = (BeanDeployment) beans.get(j);

        bd.loadBeanClass(this);
      }
    }

    // 2.
    for(int i=0; i<entries.size(); i++) {
      List beans = ((EjbJarDescriptor)entries.get(i)).getBeans();
      for(int j=0; j<beans.size(); j++)
      {
        BeanDeployment bd = (BeanDeployment) beans.get(j);

        // Only EntityDescriptor2 beans are validated; an exception from either pass stops the
        // rest.
        if(bd instanceof EntityDescriptor2)
          ((EntityDescriptor2) bd).validate(this);
      }
    }
  }

  public String mapName(String name) {
    return name;
  }

  /**
   * The name is ignored, and every call returns the same default schema.
   */
  public DatabaseSchema findBean(String name) throws InstantiationException {
    if(defaultGroup == null)
      this.defaultGroup = new DatabaseSchema("default");

    return defaultGroup;
  }

  public void addEntry(EjbJarDescriptor entry){ entries.add(entry); }

  public BeanDeployment findDescriptor(String ejbName)
  {
    // The first descriptor that holds the name wins; null means no descriptor has it.
    for(int i=0; i<entries.size(); i++) {
      BeanDeployment bean = ((EjbJarDescriptor) entries.get(i)).findDeployedBean(ejbName);
      if(bean != null)
        return bean;
    }

    return null;
  }
}
