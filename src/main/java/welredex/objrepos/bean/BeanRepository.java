/*
 * Declares the listener contract for repository change notification. Plain listeners are told of a
 * change. Vetoable listeners may reject one by throwing ChangeVetoException, which carries the
 * rejected ChangeEvent. ChangeEvent pairs the event source with an integer event type and the
 * affected object; no type codes are defined here.
 */
package welredex.objrepos.bean;

import java.util.EventListener;
import java.util.EventObject;

public interface BeanRepository {
    public interface ChangeListener extends EventListener {
        public void repositoryChange(ChangeEvent evt);
    }

    public interface VetoableChangeListener extends EventListener {
        public void repositoryChange(ChangeEvent evt) throws ChangeVetoException;
    }

    public class ChangeEvent extends EventObject {
        private int evtType;
        private Object obj;

        /**
         * The event type and object are set once here and have no setters.
         */
        public ChangeEvent(Object source, int eventType, Object object) {
            super(source);
            evtType = eventType;
            obj = object;
        }

        public int getEventType() {
            return evtType;
        }

        public Object getObject() {
            return obj;
        }
    }

    public class ChangeVetoException extends Exception {
        private ChangeEvent evt;

        public ChangeVetoException(String message, ChangeEvent evt) {
            super(message);
            this.evt = evt;
        }

        public ChangeEvent getChangeEvent() {
            return evt;
        }
    }

    public void addChangeListener(ChangeListener l);

    public void removeChangeListener(ChangeListener l);

    public void addVetoableChangeListener(VetoableChangeListener l);

    public void removeVetoableChangeListener(VetoableChangeListener l);
}
