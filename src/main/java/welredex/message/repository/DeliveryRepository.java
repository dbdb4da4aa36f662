package welredex.message.repository;

import welredex.message.DeliveryBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.bean.BeanRepository;

/**
 * The delivery history of messages: one row per status of a message at an address.
 */
public interface DeliveryRepository extends BeanRepository
{
    void add(DeliveryBean delivery) throws ObjectRepositoryException;
    DeliveryBean[] getByMessage(String msgId) throws ObjectRepositoryException;
    // Holds the message's deliveries back from synchronization, until resume.
    void pause(String msgId) throws ObjectRepositoryException;
    void resume(String msgId) throws ObjectRepositoryException;
}
