package welredex.message.repository;

/**
 * One client property (ml_qa_global_props): a named value of a client. The modifiers are
 * flag bits kept with the value.
 */
public class PropertyBean
{
    private String client;
    private String name;
    private int modifiers;
    private String value;

    public PropertyBean() {}

    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getModifiers() { return modifiers; }
    public void setModifiers(int modifiers) { this.modifiers = modifiers; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
