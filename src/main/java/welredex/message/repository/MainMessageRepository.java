package welredex.message.repository;

/**
 * The server's message store over the server tables.
 */
public class MainMessageRepository extends MessageBeanRepositoryBean
{
}
