package vrml.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import vrml.external.field.EventIn;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutObserver;

/**
 * Stand-in for a node of the VRML browser stand-in (see Browser): its fields by name, the routes
 * that leave it and the observers of its eventOuts. "set_x", "x" and "x_changed" all name field x.
 * A value set on a field is kept, handed to the observers of that field and routed on; a value
 * sent to addChildren or removeChildren changes children.
 */
public class Node {

    /** Field types of the standard nodes the project uses; Script fields are declared. */
    private static final Map TYPES = new HashMap();

    static {
        String[][] types = {
            {"SFVec3f", "translation scale center size position bboxSize bboxCenter direction"},
            {"SFRotation", "rotation orientation scaleOrientation"},
            {"SFColor", "diffuseColor emissiveColor specularColor"},
            {"SFBool", "isActive enabled bind jump on loop isBound isOver headlight horizontal"},
            {"SFFloat", "speed transparency intensity fieldOfView"},
            {"SFTime", "startTime stopTime touchTime enterTime exitTime"},
            {"MFString", "type string url"},
            {"MFNode", "children addChildren removeChildren"},
            {"SFNode", "material appearance geometry texture fontStyle source"},
        };
        for (int i = 0; i < types.length; i++) {
            String[] fields = types[i][1].split(" ");
            for (int j = 0; j < fields.length; j++) {
                TYPES.put(fields[j], types[i][0]);
            }
        }
    }

    private String type;
    private Map fields = new HashMap();
    private Map declared = new HashMap();
    private List routes = new ArrayList();
    private List observers = new ArrayList();

    Node(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Any name gives an event here, a plain EventIn where the field's type has no class of its
     * own; the EAI throws InvalidEventInException for a name the node does not have.
     */
    public EventIn getEventIn(String name) {
        EventIn event = (EventIn) event("vrml.external.field.EventIn", fieldOf(name), EventIn.class);
        event.bind(this, fieldOf(name));
        return event;
    }

    public EventOut getEventOut(String name) {
        EventOut event = (EventOut) event("vrml.external.field.EventOut", fieldOf(name), EventOut.class);
        event.bind(this, fieldOf(name));
        return event;
    }

    private Object event(String prefix, String field, Class plain) {
        try {
            return Class.forName(prefix + typeOf(field)).newInstance();
        } catch (Exception e) {
            try {
                return plain.newInstance(); // a type without a class of its own
            } catch (Exception f) {
                throw new IllegalStateException(f.toString());
            }
        }
    }

    /** The field an event name stands for. */
    static String fieldOf(String name) {
        if (name.startsWith("set_")) {
            name = name.substring(4);
        }
        return name.endsWith("_changed") ? name.substring(0, name.length() - 8) : name;
    }

    String typeOf(String field) {
        String t = (String) declared.get(field);
        return t != null ? t : (String) TYPES.get(field);
    }

    void declare(String field, String fieldType) {
        declared.put(field, fieldType);
    }

    /** The value of a field; a field never set has the zero of its type. */
    public synchronized Object get(String field) {
        Object value = fields.get(field);
        if (value == null) {
            String t = String.valueOf(typeOf(field));
            // A field never set gets the zero of its type in this stub, not the node's VRML
            // default, so a Transform's scale reads as 0 0 0 where VRML gives 1 1 1.
            value = t.equals("SFRotation") ? new float[] {0, 0, 1, 0}
                : t.endsWith("Vec3f") || t.endsWith("Color") ? new float[3]
                : t.equals("SFBool") ? Boolean.FALSE
                : t.equals("SFFloat") ? new Float(0)
                : t.equals("SFTime") ? new Double(0)
                : t.equals("MFNode") ? new Node[0]
                : t.equals("MFString") ? new String[0] : null;
        }
        return value instanceof float[] ? ((float[]) value).clone() : value;
    }

    /** Sets a field as an event does: observers are called and routes followed. */
    public void set(String field, Object value) {
        if (value instanceof float[]) {
            value = ((float[]) value).clone();
        }
        List notify = new ArrayList();
        synchronized (this) {
            if (field.equals("addChildren") || field.equals("removeChildren")) {
                List children = new ArrayList(Arrays.asList((Node[]) get("children")));
                List given = new ArrayList(Arrays.asList((Node[]) value));
                given.removeAll(Arrays.asList(new Node[] {null}));
                // A node that is already a child is moved to the end here, whereas VRML ignores
                // addChildren entries that are already children.
                children.removeAll(given);
                if (field.equals("addChildren")) {
                    children.addAll(given);
                }
                field = "children";
                value = children.toArray(new Node[0]);
            }
            fields.put(field, value);
            for (int i = 0; i < observers.size(); i++) {
                Object[] o = (Object[]) observers.get(i);
                if (o[0].equals(field)) {
                    notify.add(o);
                }
            }
            for (int i = 0; i < routes.size(); i++) {
                Object[] r = (Object[]) routes.get(i);
                if (r[0].equals(field)) {
                    notify.add(r);
                }
            }
        }
        for (int i = 0; i < notify.size(); i++) {
            Object[] o = (Object[]) notify.get(i);
            if (o[1] instanceof Node) {
                ((Node) o[1]).set((String) o[2], value);
            } else {
                ((EventOutObserver) o[2]).callback((EventOut) o[1], System.currentTimeMillis() / 1000.0, o[3]);
            }
        }
    }

    public synchronized void advise(String field, EventOut event, EventOutObserver observer, Object data) {
        observers.add(new Object[] {field, event, observer, data});
    }

    synchronized void addRoute(String fromField, Node to, String toField) {
        routes.add(new Object[] {fromField, to, toField});
    }

    synchronized void deleteRoute(String fromField, Node to, String toField) {
        for (int i = routes.size() - 1; i >= 0; i--) {
            Object[] r = (Object[]) routes.get(i);
            if (r[0].equals(fromField) && r[1] == to && r[2].equals(toField)) {
                routes.remove(i);
            }
        }
    }
}
