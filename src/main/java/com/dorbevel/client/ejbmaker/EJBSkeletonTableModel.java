/*
 * Adapts an EJBSkeleton's property list to a JTable, with one row per property plus a trailing
 * blank row used to add new ones. The columns are name, type, gettable, settable and, for entity
 * skeletons only, primary key. Edits go straight to the skeleton's EJBProperty objects: typing
 * into the blank row creates a property, and clearing a name deletes that property.
 */
package com.dorbevel.client.ejbmaker;

import javax.swing.table.AbstractTableModel;

public class EJBSkeletonTableModel extends AbstractTableModel
{

    protected EJBSkeleton skeleton;
    protected String[] columnNames;

    public int getColumnCount()
    {
        // The column count is 5 for entity skeletons and 4 otherwise, including when no skeleton
        // is set; columnNames always holds five entries.
        return (skeleton == null ? 4 : (skeleton.isEntity() ? 5 : 4));
    }

    public int getRowCount()
    {
        // The extra row is the blank entry row that setValueAt turns into a new property.
        return (skeleton == null ? 0 : skeleton.getPropertyCount() + 1);
    }

    public String getColumnName(int column)
    {
        return columnNames[column];
    }

    public boolean isCellEditable(int row, int col)
    {
        return true;
    }

    /**
     * A skeleton must be set. Editing the blank row first appends a new java.lang.String property
     * named "variable" plus the row index (row 3 with 3 properties gives "variable3") and then
     * applies the edit. An empty name removes the property, including one just created. Columns 2
     * to 4 expect Boolean values.
     */
    public void setValueAt(Object newValue, int rowIndex, int columnIndex)
    {
        EJBProperty prop;
        if (rowIndex >= skeleton.getPropertyCount())
        {
            prop = new EJBProperty("variable" + rowIndex, "java.lang.String");
            skeleton.addProperty(prop);
            fireTableDataChanged();
        }
        else
            prop = skeleton.getProperty(rowIndex);

        switch (columnIndex)
        {
            case 0:
                if (newValue.toString().equals(""))
                {
                    skeleton.removeProperty(prop);
                    fireTableDataChanged();
                }
                else
                    prop.setName(newValue.toString());
                break;
            case 1:
                prop.setType(newValue.toString());
                break;
            case 2:
                prop.setGettable(((Boolean)newValue).booleanValue());
                break;
            case 3:
                prop.setSettable(((Boolean)newValue).booleanValue());
                break;
            case 4:
                prop.setPrimaryKey(((Boolean)newValue).booleanValue());
                break;
        }
    }

    /**
     * Lazily filled caches for getColumnClass, shared by all instances.
     */
    static Class stringArrayClass = null;
    static Class booleanArrayClass = null;
    static Class objectArrayClass = null;

    /**
     * Each branch loads an array class by its JVM descriptor, and classForName(..., false) returns
     * its component type. Columns 0 and 1 therefore report String and columns 2 to 4 report
     * Boolean, which JTable renders as check boxes.
     */
    public Class getColumnClass(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0: // Name
                return (stringArrayClass != null) ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;", false));
            case 1: // type
                return (stringArrayClass != null) ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;", false));
            case 2: // get
                return (booleanArrayClass != null) ? booleanArrayClass : (booleanArrayClass = classForName("[Ljava.lang.Boolean;", false));
            case 3: // set
                return (booleanArrayClass != null) ? booleanArrayClass : (booleanArrayClass = classForName("[Ljava.lang.Boolean;", false));
            case 4: // primaryKey
                return (booleanArrayClass != null) ? booleanArrayClass : (booleanArrayClass = classForName("[Ljava.lang.Boolean;", false));
            default:
                return (objectArrayClass != null) ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;", false));
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // The blank row shows empty text for name and type and false for the flag columns.
        if (rowIndex >= skeleton.getPropertyCount())
            return columnIndex < 2 ? "" : Boolean.FALSE;

        EJBProperty prop = skeleton.getProperty(rowIndex);

        switch (columnIndex)
        {
            case 0:
                return prop.getName();
            case 1:
                return prop.getType();
            case 2:
                return (prop.isGettable() ? Boolean.TRUE : Boolean.FALSE);
            case 3:
                return (prop.isSettable() ? Boolean.TRUE : Boolean.FALSE);
            case 4:
                return (prop.isPrimaryKey() ? Boolean.TRUE : Boolean.FALSE);
        }
        return null;
    }

    /**
     * A structure change is fired because the column count depends on whether the new skeleton is
     * an entity.
     */
    public void setSkeleton(EJBSkeleton skeleton)
    {
        this.skeleton = skeleton;
        fireTableStructureChanged();
    }

    /**
     * forObject true returns the loaded class; false returns its component type, which is null for
     * a non-array class. A missing class is rethrown as NoClassDefFoundError with the same
     * message.
     */
    static Class classForName(String className, boolean forObject)
    {
        try
        {
            Class c = Class.forName(className);
            c = (forObject ? c : c.getComponentType());
            return c;
        }
        catch (ClassNotFoundException e)
        {
            String s = e.getMessage();
            throw new NoClassDefFoundError(s);
        }

    }

    private final void initColumnNames()
    {
        columnNames = new String[5];
    }

    /**
     * Column headers come from the EJBMaker.messages resource keys, in the same order as the
     * column indices used by getValueAt and setValueAt.
     */
    public EJBSkeletonTableModel()
    {
        super();
        initColumnNames();
        columnNames[0] = EJBMaker.messages.getString("name");
        columnNames[1] = EJBMaker.messages.getString("type");
        columnNames[2] = EJBMaker.messages.getString("gettable");
        columnNames[3] = EJBMaker.messages.getString("settable");
        columnNames[4] = EJBMaker.messages.getString("primaryKey");
    }
}
