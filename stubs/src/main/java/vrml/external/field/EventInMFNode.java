package vrml.external.field;

import vrml.external.Node;

/**
 * Stand-in (see vrml.external.Browser): an MFNode eventIn of a node.
 */
public class EventInMFNode extends EventIn {

    public void setValue(Node[] value) {
        set(value.clone());
    }

    public void set1Value(int index, Node value) {
        Node[] values = (Node[]) node.get(field);
        if (index >= values.length) {
            values = java.util.Arrays.copyOf(values, index + 1);
        }
        values[index] = value;
        set(values);
    }
}
