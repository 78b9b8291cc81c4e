/*
 * Keeps EJB packages in the order they were added and answers bean lookups across them. In
 * findBeanDescriptor the first package with a match wins, while findMatchingBeans gathers the
 * matches of every package into one list, ordered by package. resolveDescriptors makes two passes:
 * every bean loads its class first, and only after that are entity bean fields initialized, so
 * field setup runs with all bean classes loaded.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EJBPackageRegistry
    implements BeanRegistry
{

    public BeanDescriptor findBeanDescriptor(String name)
    {
        BeanDescriptor descriptor;
        for(int i = 0; i < ejbPackages.size(); i++)
        {
            descriptor = ((EJBPackage)ejbPackages.get(i)).findBean(name);
            if(descriptor!=null)
                return descriptor;
        }

        return null;
    }

    public Collection findMatchingBeans(String pkgName, String className, String homeClassName, String remoteClassName, boolean pkgNameMatchForAllSubPackages)
        throws InstantiationException
    {
        ArrayList result;
        result = new ArrayList();
        for(int i = 0; i < ejbPackages.size(); i++)
            ((EJBPackage)ejbPackages.get(i)).collectMatchingBeans(result, pkgName, className, homeClassName, remoteClassName, pkgNameMatchForAllSubPackages);

        return result;
    }

    /**
     * Names are returned unchanged.
     */
    public String resolveName(String name)
    {
        return name;
    }

    public DatabaseSchema getDatabaseSchema(String className)
        throws InstantiationException
    {
        // Every class name shares one lazily created schema named default.
        if(databaseSchema==null)
            databaseSchema = new DatabaseSchema("default");
        return databaseSchema;
    }

    /**
     * Duplicates are not checked, so a package added twice is searched twice.
     */
    public void addPackage(EJBPackage pack)
    {
        ejbPackages.add(pack);
    }

    public void resolveDescriptors()
        throws InstantiationException
    {
        for(int i = 0; i < ejbPackages.size(); i++)
        {
            List beans = ((EJBPackage)ejbPackages.get(i)).getBeans();
            for(int j = 0; j < beans.size(); j++)
                ((BeanDescriptor)beans.get(j)).loadEjbClass(this);

        }

        for(int i = 0; i < ejbPackages.size(); i++)
        {
            List beans = ((EJBPackage)ejbPackages.get(i)).getBeans();
            for(int j = 0; j < beans.size(); j++)
                if(beans.get(j) instanceof EntityBeanDescriptor)
                    ((EntityBeanDescriptor)beans.get(j)).initializeFields(this);

        }

    }

    private final void initPackages()
    {
        ejbPackages = new ArrayList();
    }

    private DatabaseSchema databaseSchema;
    /**
     * Holds EJBPackage objects and is created in the constructor.
     */
    private List ejbPackages;

    public EJBPackageRegistry()
    {
        initPackages();
    }
}
