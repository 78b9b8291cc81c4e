/*
 * Collects the remote interfaces a class implements into parameterTypes, keeping only the most
 * specific interface of each related group.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.RMIServer;

public class RemoteInterfaceScanner extends ConstructorCacheKey
{
  /**
   * Walks remoteClass and its superclasses up to, but not including, Object, which the lazy lookup
   * returns as the component type of the Object array class. It skips the base remote type itself,
   * the empty marker, anything not assignable to the base remote type, and cluster-only interfaces
   * unless allowClusterOnly is set. Example: finding A and then B, where B extends A, replaces A
   * with B; finding A after B drops A.
   */
  public void collectRemoteInterfaces(boolean allowClusterOnly){
    Class[] interfaces = new Class[3];
    int count = 0;

    for(Class i = remoteClass;
        i != (objectArrayClass==null?(objectArrayClass = forNameOrFail("[Ljava.lang.Object;",false)):objectArrayClass);
        i = i.getSuperclass()){
      Class[] t = i.getInterfaces();
      for(int k = 0;k < t.length; k++){
	if((t[k] == RMIServer.remoteArrayClass)
	   ||
	   (t[k] == (emptyRemoteClass==null?(emptyRemoteClass = forNameOrFail("[Lcom.dorbevel.server.rmi.EmptyRemote;",false)):emptyRemoteClass)))
          continue;

	if( !RMIServer.remoteArrayClass.isAssignableFrom(t[k]) )
	  continue;

	if( !allowClusterOnly
	    &&
	    RMIServer.clusterOnlyArrayClass.isAssignableFrom(t[k]) )
	  continue;

	boolean hasMore = false;
	for(int j = 0;j < count; j++){
	  // Don't allow conflicting interface hierarchies
	  if(interfaces[j].isAssignableFrom(t[k])){
	    interfaces[j] = t[k];
	    hasMore = true;
	    break;
	  }else if(t[k].isAssignableFrom(interfaces[j])){
	    hasMore = true;
	    break;
	  }
	}

	if(hasMore) continue;

	// The buffer starts at three slots and grows by one when full; parameterTypes gets an
	// exact-size copy of the filled part.
	if(count >= interfaces.length){
	  Class[] newInterfaces = new Class[interfaces.length + 1];
	  System.arraycopy(interfaces,0,newInterfaces,0,interfaces.length);
	  interfaces = newInterfaces;
	}

	interfaces[count++] = t[k];
      }
    }

    parameterTypes = new Class[count];
    System.arraycopy(interfaces,0,parameterTypes,0,count);
  }

  static Class objectArrayClass;
  static Class emptyRemoteClass;
  /**
   * With array false this returns the component type of the named array class, not the array class
   * itself.
   */
  static Class forNameOrFail(java.lang.String name, boolean array){
    try{
      Class classobj = Class.forName(name);
      if(!array)
        classobj = classobj.getComponentType();
      return classobj;
    }
    catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public Class remoteClass;
  public RemoteObjectFactory remoteHandler;
}
