/*
 * Carries an entity's binding path and primary key on top of ObjectInfo. writeExternal writes them
 * after the superclass data, and readExternal reads them back in the same order. bindingPath must
 * be non-null, since writeUTF rejects null.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EntityObjectInfo
 extends ObjectInfo {
		
 private final static long serialVersionUID = 2676799332747648088L;
	 
 public String bindingPath;
 public Object primaryKey;

 public void writeExternal (ObjectOutput out) throws IOException {
  super.writeExternal (out);
  out.writeUTF (bindingPath);
  out.writeObject (primaryKey);
 }

 public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
  super.readExternal (in);
  bindingPath = in.readUTF ();
  primaryKey = in.readObject ();
 }

 public EntityObjectInfo () {
 }

 public EntityObjectInfo (String bindingPath, Object primaryKey) {
  this.bindingPath = bindingPath;
  this.primaryKey = primaryKey;
 }
}
