package com.dorbevel;

import java.util.Collection;

/**
 * Finds beans, names and descriptors within a deployment. findBeans and findBean may fail with
 * InstantiationException.
 */
public interface DeploymentLookup {

// Public Members: //////////////////////////////////////////////////////////

    /**
     *   returns the beans matching the elementKind the local references, and
     *   the remote references given in the parameters.
     */
    Collection findBeans(String elementKind, String localHome, String home,
        String local, boolean fail) throws InstantiationException;

    String mapName(String name);

    DatabaseSchema findBean (String sourceName) throws InstantiationException;

    BeanDeployment findDescriptor (String sourceName);

}
