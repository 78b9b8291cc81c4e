/*
 * Serializable value that carries only a name; toString shows it as a singleton label, and the
 * fixed serialVersionUID pins its serialized form.
 */
package com.dorbevel.server.rmi;

public class SingletonHolder
   implements java.io.Serializable
{
   public static final long serialVersionUID = -5170490924845340252L;
   private String name;

   public SingletonHolder(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return this.name;
   }

   public String toString()
   {
      return new StringBuffer().append("<Singleton '").append(this.name).append("'>").toString();
   }
}
