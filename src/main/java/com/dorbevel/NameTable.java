/*
 * Maps names, compared after lower-casing, to int ids. internName hands out ids from 1 upward, and
 * addName records an id the caller picks. The first nonzero type code used binds the table to it.
 * For example, internName("Foo", 3) returns 1, a later internName("FOO", 3) returns 1 again, and a
 * call with type code 4 throws InternalError.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.List;

public class NameTable {
   private int nextId;
   private List names;
   private List ids;
   private int typeCode;
   private String name;

   public String getName() {
      return name;
   }

   public void addName(String name, int id) {
      name = normalizeName(name);
      // A name that is already present keeps its first id, and the new one is dropped.
      if (names.contains(name)) {
         return;
      }
      names.add(name);
      ids.add(new Integer(id));
   }

   public boolean containsName(String name, int typeCode) {
      name = normalizeName(name);
      // A call with type code 0 on a table already bound to a nonzero code also fails this check.
      if ((this.typeCode != 0) && (this.typeCode != typeCode)) {
         throw new InternalError(new StringBuffer("Napetype mix: ").append(typeCode).append(" & ").append(this.typeCode).toString());
      }
      this.typeCode = typeCode;
      return names.contains(name);
   }

   private final static String normalizeName(String name) {
      // The string is lower-cased only once a character that is not lowercase is found, so names
      // that are already lowercase come back as the same object.
      for (int i = 0; i < name.length(); i++) {
         if (!Character.isLowerCase(name.charAt(i))) {
            name = name.toLowerCase();
            break;
         }
      }
      return name;
   }

   public int internName(String name, int typeCode) {
      name = normalizeName(name);
      if ((this.typeCode != 0) && (this.typeCode != typeCode)) {
         throw new InternalError(new StringBuffer("Nametype mix: ").append(typeCode).append(" & ").append(this.typeCode).toString());
      }
      this.typeCode = typeCode;
      if (names.contains(name)) {
         // Names and ids are parallel lists, so the name's index finds its id.
         return ((Integer) ids.get(names.indexOf(name))).intValue();
      }
      names.add(name);
      ids.add(new Integer(nextId));
      return nextId++;
   }

   public void restore(int nextId, List names) {
      this.nextId = nextId;
      this.names = names;
      // Keeps the first names.size() ids so that each name still pairs with the id at the same
      // position.
      ids = ids.subList(0, names.size());
   }

   public List getNames() {
      return new ArrayList(names);
   }

   public int getNextId() {
      return nextId;
   }

   private final void initialize() {
      nextId = 1;
      names = new ArrayList();
      ids = new ArrayList();
      typeCode = 0;
   }

   public NameTable() {
      initialize();
   }

   public NameTable(String name) {
      initialize();
      this.name = name;
   }
}
