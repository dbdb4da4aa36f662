package welredex.objrepos;

/**
 * Holds objects as in a repository (e.g. a database) and supports qualified
 * retrieval of those objects.
 */
public interface ObjectRepository {
    /**
     * Adds an object to the repository.
     *
     * @param o  object to add to the repository
     */
    public void add(Object o) throws ObjectRepositoryException;

    /**
     * Returns the function's result. With TableSchemaHelper the statement is "select name(?,
     * ...)", with one placeholder per element of args.
     */
    public Object callFunction(String functionName, Object[] args) throws ObjectRepositoryException;

    /**
     * With TableSchemaHelper the statement is "call name(?, ...)", with one placeholder per
     * element of args; an empty array gives "call name()".
     */
    public void callProcedure(String procName, Object[] args) throws ObjectRepositoryException;

    /**
     * Copies into this repository the objects from source that are selected by fromCols and
     * fromKeys; the repository may be read through a SchemaHelper.
     */
    public void addFromRepository(ObjectRepository source, String[] fromCols, Object[] fromKeys) throws ObjectRepositoryException;

    /**
     * Returns the number of rows added. insertCols names the target columns of an insert-select,
     * so they must match selectCols in count and order.
     */
    int addFromRepositoryByCondition(ObjectRepository source, String[] insertCols, String[] selectCols, String condition, Object[] params) throws ObjectRepositoryException;

    /**
     * condition is where-clause text and params supply its placeholders. Returns the number of
     * objects deleted.
     */
    public int deleteByCondition(String condition, Object[] params) throws ObjectRepositoryException;

    /**
     * Sets every update column from o on the rows matching condition, and returns how many were
     * updated.
     */
    public int updateByCondition(String condition, Object[] params, Object o) throws ObjectRepositoryException;

    /**
     * Changes only the named fields; fields and values pair up by index.
     */
    public int updateByCondition(String condition, Object[] params, String[] fields, Object[] values) throws ObjectRepositoryException;

    /**
     * Returns every match in orderBy order.
     */
    public Object[] getByCondition(String condition, Object[] params, String[] orderBy) throws ObjectRepositoryException;

    /**
     * Returns at most maxItems matches in orderBy order.
     */
    public Object[] getByCondition(String condition, Object[] params, String[] orderBy, int maxItems) throws ObjectRepositoryException;

    /**
     * Returns selected fields, not whole objects, for at most maxItems matches.
     */
    public Object[] getFieldsByCondition(String field, String condition, Object[] params, String[] orderBy, int maxItems) throws ObjectRepositoryException;

    /**
     * Returns the number of objects matching condition with params bound.
     */
    public int countByCondition(String condition, Object[] params) throws ObjectRepositoryException;


    /**
     * Updates objects in the repository that match the specified keys
     * (which may contain wildcards).
     *
     * @param keys  object field keys for objects in the repository to update
     * @param values  object field values to use when updating matching objects
     * @param o  object to match, or null if this should match all objects
     * @return number of objects updated
     */
    public int update(String[] keys, Object[] values, Object o) throws ObjectRepositoryException;

    /**
     * Updates objects in the repository that match the specified keys
     * (which may contain wildcards).
     *
     * @param keys  object field keys for objects in the repository to update
     * @param values  object field values to use when updating matching objects
     * @param changeKeys  object field keys within matching objects in the
     *                    repository to be updated
     * @param changeValues  object field values to use when updating matching
     *                      objects
     * @return number of objects updated
     */
    public int update(String[] keys, Object[] values, String[] changeKeys,
                      Object[] changeValues) throws ObjectRepositoryException;

    /**
     * Deletes objects in the repository that match the specified keys, which
     * may contain wildcards.
     *
     * @param keys  object field keys for objects to remove from the repository
     * @param values  field values for removed objects
     * @return number of objects removed
     */
    public int delete(String[] keys, Object[] values) throws ObjectRepositoryException;

    /**
     * Produces all objects from the whole repository that match the specified
     * key/value pairs, and orders them by the list of keys specified in
     * <i>orderBy</i>.  The key/value pairs may contain wildcards and if so,
     * one or more objects from the repository may match.
     *
     * @param keys  object field keys used to find objects in the repsitory
     * @param values  field values to use when searching for matches
     * @param orderBy  field keys for ordering results
     * @return objects matching the specified keys
     */
    public Object[] get(String[] keys, Object[] values, String[] orderBy) throws ObjectRepositoryException;

    /**
     * Produces the first <i>maxItems</i> objects from the whole repository that
     * match the specified key/value pairs, and orders them by the list of keys
     * specified in <i>orderBy</i>.  The key/value pairs may contain wildcards
     * and if so, one or more objects from the repository may match.
     *
     * @param keys  object field keys used to find objects in the repsitory
     * @param values  field values to use when searching for matches
     * @param orderBy  field keys for ordering results (cannot be null)
     * @param maxItems  maximum number of items to return
     * @return objects matching the specified keys
     */
    public Object[] get(String[] keys, Object[] values, String[] orderBy,
                        int maxItems) throws ObjectRepositoryException;

    /**
     * Produces the number of items in the whole repository that match the
     * specified key/value pairs.
     *
     * @param keys  object field keys used to find objects in the repsitory
     * @param values  field values to use when searching for matches
     * @return number of items in repository matching specified keys
     */
    public int count(String[] keys, Object[] values) throws ObjectRepositoryException;

    /**
     * Closes this ObjectRespository.
     */
    public void close() throws ObjectRepositoryException;

    /**
     * The type of trans depends on the implementation.
     */
    public void setTransactionContext(Object trans) throws ObjectRepositoryException;
}
