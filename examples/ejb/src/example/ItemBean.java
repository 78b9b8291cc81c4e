/*
 * CMP 2.0 entity bean whose abstract accessors the container implements; ejbCreate only sets both
 * fields, and the name serves as the primary key.
 */
package example;

import javax.ejb.CreateException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * The example's CMP 2.0 entity bean; the container keeps its fields in the table Item.
 */
public abstract class ItemBean implements EntityBean
{
  public abstract String getName();
  public abstract void setName(String name);
  public abstract int getPrice();
  public abstract void setPrice(int price);

  public String ejbCreate(String name, int price) throws CreateException
  {
    setName(name);
    setPrice(price);
    // Returns null as CMP requires; the container builds the key from the stored fields.
    return null;
  }

  public void ejbPostCreate(String name, int price) { }
  public void ejbActivate() { }
  public void ejbPassivate() { }
  public void ejbLoad() { }
  public void ejbStore() { }
  public void ejbRemove() { }
  public void setEntityContext(EntityContext context) { }
  public void unsetEntityContext() { }
}
