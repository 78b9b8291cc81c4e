package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): called when an eventOut it advises is sent.
 */
public interface EventOutObserver {

    void callback(EventOut value, double timeStamp, Object data);
}
