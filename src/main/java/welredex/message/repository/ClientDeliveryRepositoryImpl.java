/*
 * Delivery repository that maps the delivery bean onto the delivery table, keyed by message id,
 * address and status, with "client" left out of both reads and writes. The bean class is loaded by
 * name on first construction and kept in a static field.
 */
package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

public class ClientDeliveryRepositoryImpl extends DeliveryRepositoryImpl {

    private Class beanClass;
    private static final HashSet except = new HashSet();
    static {
        except.add("client");
    }
    private static Class deliveryBeanClass;

    public void initialize(DataSource ds, Properties prop)
    throws ObjectRepositoryInitializationException {
        // The table name can be overridden by the "welredex.qa.db.repository.delivery" property,
        // and "dr" is the correlation name.
        super.initialize(prop.getProperty("welredex.qa.db.repository.delivery","ml_qa_delivery"),
                    "dr", 
                    beanClass, except, except, prop, ds, 
                    new String[] { "MSGID", "ADDRESS", "STATUS"} );
    }

    public ClientDeliveryRepositoryImpl() {
        beanClass = (deliveryBeanClass != null)
                        ? deliveryBeanClass
                        : (deliveryBeanClass = loadClass("welredex.message.DeliveryBean"));
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } 
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
