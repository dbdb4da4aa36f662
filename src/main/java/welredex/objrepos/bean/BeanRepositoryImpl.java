/*
 * Keeps two independent listener lists and offers fire methods that deliver a ChangeEvent to each
 * listener on the matching list, in registration order.
 */
package welredex.objrepos.bean;

import java.util.Vector;

public class BeanRepositoryImpl implements BeanRepository {
    private Vector listeners = new Vector();
    private Vector vetoableListeners = new Vector();

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    public void addVetoableChangeListener(VetoableChangeListener l) {
        vetoableListeners.add(l);
    }

    public void removeVetoableChangeListener(VetoableChangeListener l) {
        vetoableListeners.remove(l);
    }

    public void fireChange(ChangeEvent evt) {
        // Iterating over a snapshot lets a listener add or remove listeners during delivery
        // without disturbing this loop.
        Object[] cls = listeners.toArray();
        for (int i=0; i<cls.length; i++) {
            ((ChangeListener) cls[i]).repositoryChange(evt);
        }
    }

    public void fireVetoableChange(ChangeEvent evt) throws ChangeVetoException {
        Object[] vcls = vetoableListeners.toArray();
        // The first listener that throws stops delivery, so later listeners never see the event.
        for (int i=0; i<vcls.length; i++) {
            ((VetoableChangeListener) vcls[i]).repositoryChange(evt);
        }
    }
}
