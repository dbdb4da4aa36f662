/*
 * Builds its message body repository from MessageBeanRepositoryBean's exclusions plus "content".
 * After the parent's initRepositories runs, it replaces msgBodyRepos with a DBBeanRepository keyed
 * by msgid and uses a statically cached MessageBean class.
 */
package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.DBBeanRepository;

import java.util.HashSet;
import java.util.Properties;

/**
 *	A simple repository for "light-weight" MessageBeans.  By this, we
 *	mean a Message Bean whose content has been stored elsewhere.
 */
public class LightMessageRepository extends MessageBeanRepositoryBean
{
    protected void initRepositories(Properties inProperties) throws ObjectRepositoryInitializationException
    {
        String[] keys = new String[] {"msgid"};
        // The parent runs first, so the assignment at the end leaves msgBodyRepos pointing at the
        // repository built here, whatever the parent assigned.
        super.initRepositories(inProperties);
        // The parent's set is copied, so adding "content" does not change msgBodyReposExcept
        // itself.
        HashSet except = new HashSet(msgBodyReposExcept);
        except.add("content");
        String tableName = inProperties.getProperty("welredex.qa.db.repository.messagebody", "ml_qa_repository");
        // Cache the class if possible
        Class clazz = cachedMessageBeanClass;
        if (clazz == null) {
            clazz = loadClass("welredex.message.MessageBean");
            cachedMessageBeanClass = clazz;
        }

        // Reuses the ds and logger in scope and keys the repository on msgid alone.
        msgBodyRepos = new DBBeanRepository(tableName, "mbr", clazz, this.emptySet, except,
                                            inProperties, ds, logger, keys);
    }
            
    // -----------------
    // Class Cacheing Mechanism 
    private static Class cachedMessageBeanClass; 

    private static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
