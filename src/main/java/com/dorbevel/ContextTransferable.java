/*
 * Carries a dragged selection of bindings as their owning container plus a list of binding names,
 * and resolves them on demand. The flavor checks and getTransferData decide whether a receiver
 * gets this object itself, the bound object, or its string form. The last two look up only the
 * first name, so they suit single-item lists.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.naming.NamingException;

public class ContextTransferable implements Transferable
{
  public static final DataFlavor CONTEXT_FLAVOR=createContextFlavor();

  private ContextContainer container;
  private List items;

  /**
   * A MIME type without a class parameter gets an input stream as its representation class. If
   * building that flavor throws, a serialized-object flavor over Object is used instead.
   */
  static DataFlavor createContextFlavor()
  { try
    { return new DataFlavor("content/context-items");
    }
    catch (ClassNotFoundException e)
    { return new DataFlavor(arrayClass==null?arrayClass=loadClass("[Ljava.lang.Object;", false):arrayClass, "Context binding");
    }
  }

  public ContextContainer getContainer()
  { return container;
  }

  public List getItems()
  { return items;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor)
  { if (flavor.getMimeType().equals(CONTEXT_FLAVOR.getMimeType()))
      return true;
    if (flavor.getMimeType().equals("application/x-java-serialized-object")
        && items.size()==1)
      return true;
    if (flavor.getMimeType().equals(DataFlavor.javaFileListFlavor))
      return true;
    if (flavor.getMimeType().equals("application/x-java-jvm-local-objectref")
        && items.size()==1)
      return true;
    if (flavor.getMimeType().equals("application/x-java-remote-object")
        && items.size()==1)
      return true;
    if (flavor.equals(DataFlavor.stringFlavor)
        && items.size()==1)
      return true;
    return flavor.getMimeType().equals("content/context-items")?true:(items.size()==1&&flavor.getMimeType().equals("application/x-java-serialized-object"));
  }

  static Class arrayClass;
  /**
   * With b false the component type is returned, so "[Ljava.lang.Object;" yields Object.class,
   * which callers cache in arrayClass.
   */
  static Class loadClass(String name, boolean b)
  { try
    { Class cl=Class.forName(name);
      return b?cl:cl.getComponentType();
    }
    catch (ClassNotFoundException e)
    { throw new NoClassDefFoundError(e.getMessage());
    }

  }

  /**
   * Lookup failures fall back to returning this rather than throwing. Items must hold at least one
   * name for the string and local-object branches.
   */
  public Object getTransferData(DataFlavor flavor)
  { try
    { if (flavor.getMimeType().equals("content/context-items"))
        return this;
      else if (flavor.equals(DataFlavor.stringFlavor))
        return container.lookupBinding(items.get(0).toString()).toString();
      else if (flavor.isMimeTypeEqual("application/x-java-jvm-local-objectref"))
        return container.lookupBinding(items.get(0).toString());
      else
        return this;
    }
    catch (NamingException e)
    { return this;
    }
  }

  /**
   * Five flavors are advertised. The first and third are both serialized-object flavors over
   * Object and differ only in their human-readable name.
   */
  public DataFlavor[] getTransferDataFlavors()
  { try
    { DataFlavor[] flavors=new DataFlavor[5];
      flavors[0]=new DataFlavor(arrayClass==null?arrayClass=loadClass("[Ljava.lang.Object;", false):arrayClass, "A bound object");
      flavors[1]=new DataFlavor("application/x-java-remote-object");
      flavors[2]=new DataFlavor(arrayClass==null?arrayClass=loadClass("[Ljava.lang.Object;", false):arrayClass, "application/x-java-serialized-object");
      flavors[3]=new DataFlavor("content/context-items");
      flavors[4]=DataFlavor.stringFlavor;
      return flavors;
    }
    catch (ClassNotFoundException e)
    { e.printStackTrace();
      return null;
    }
  }

  public ContextTransferable(ContextContainer container, List items)
  { this.container=container;
    this.items=items;
  }
}
