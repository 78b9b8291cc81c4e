package com.dorbevel;

import java.util.ArrayList;
import java.util.List;

public class NameIdRegistry {
  /**
   * Lower case all names
   */
  private static String normalizeKey(String key) {
    for (int i=0;i< key.length();i++) {
      if ( ! Character.isLowerCase(key.charAt( i )) ) {
        key = key.toLowerCase();
        break;
      }
    }

    return key;
  }

  public NameIdRegistry() {}

  public NameIdRegistry(String name) {
    this.name = name;
  }

  private int nextId = 1;
  private List names = new ArrayList();
  private List ids = new ArrayList();
  private int typeCode = 0;
  private String name;

  public String getName() {
    return name;
  }

  public void addName(String name,int id) {
    name = normalizeKey(name);

    if ( ! names.contains( name ) ) {
      names.add(name);
      ids.add(new Integer(id));
    }
  }

  public boolean containsName(String name,int typeCode) {
    name = normalizeKey(name);

    if ( this.typeCode != 0 && this.typeCode != typeCode)
      throw new InternalError("Napetype mix: " + typeCode + " & " + this. typeCode);
    else
      this.typeCode = typeCode;

    return names.contains(name);
  }

  /**
   * Returns the id for a name, assigning the next id if the name is new.
   */
  public int getOrAddId(String name, int typeCode) {
    name = normalizeKey(name);

    if ( this.typeCode != 0 && this.typeCode != typeCode)
      throw new InternalError("Nametype mix: " + typeCode + " & " + this. typeCode);
    else
      this.typeCode = typeCode;

    // already known... return it.
    if (names.contains(name))
      return ((Integer)ids.get(names.indexOf(name))).intValue();

    // not known yet --> create new one
    names.add(name);
    ids.add(new Integer( this.nextId) );
    return nextId++;
  }

  /**
   * Sets the next id and the names; the ids are cut to the number of names.
   */
  public void restore(int nextId, List names ) {
    this.nextId = nextId;
    this.names = names;
    this.ids = ids.subList(0,names.size());
  }

  /**
   * Returns the id that will be assigned next.
   */
  public int getNextId() {
    return nextId;
  }

  /**
   * List of all registered names
   */

  public List getNames() {
    return new ArrayList(names);
  }
}
