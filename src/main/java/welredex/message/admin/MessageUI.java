/*
 * Shows one stored message as a read-only tabbed view (Summary, Properties, Content, History) and
 * exports it as XML. The constructor converts the MessageBean into a QA message, copies its
 * properties into a sorted map, builds the tabs through init, and then registers an Export action
 * and a repository listener. The listener calls refreshData, which rewrites the status labels
 * created in initSummary. addNotify and removeNotify tie the listener's registration to the view
 * being on screen. getActions merges this view's actions with those of the selected tab, and every
 * tab change republishes them through genv.
 */
package welredex.message.admin;

import welredex.common.HyperLink;
import welredex.common.StringUtils;
import welredex.common.util.SpringUtilities;
import welredex.message.DeliveryBean;
import welredex.message.MessageBean;
import welredex.message.MessageResources;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QABinaryMessage;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QATextMessage;
import welredex.message.qarepository.QAMessageHelper;
import welredex.message.repository.DeliveryRepository;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.MessagePropertyHelper;
import welredex.message.repository.MessageState;
import welredex.objrepos.bean.BeanRepository;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Message properties user interface. Displays information about existing
 * incoming or outgoing messages in a read-only manner.
 */
public class MessageUI extends JTabbedPane implements MessageResources.Keys, MessageState
, ActionsAssociation, Exporter {
    /** GUI environment. */
    GUIEnvironment genv;
    /** Message environment. */
    private MessageEnvironment env;
    /** Message. */
    MessageBean msg; 
    /** QA message. */
    QAMessage qmsg;
    /** Delivery repository. */
    private DeliveryRepository deliveryRepos;
    /** Message repository. */
    private MessageBeanRepository msgRepos;
    /** Properties. */
    private TreeMap props = new TreeMap();
    /** Actions. */
    private Vector actions = new Vector();
    /** Repository listener; it listens while the view is shown. */
    private BeanRepository.ChangeListener lstnr;

    /**
     * Alias for reaching this instance from the anonymous listeners below.
     */
    MessageUI thiz = this;
    /**
     * Created in initSummary and rewritten by refreshData, so refreshData must not run before init
     * has built the Summary tab.
     */
    private JLabel stateField;
    private JLabel timeField;


    /**
     * Creates a message properties topic.
     */
    MessageUI(GUIEnvironment genv, MessageBean msg) 
    {
        this.genv = genv;
        this.env = genv.getMessageEnvironment();

        this.msg = msg;
        // The repositories are fetched before init and the listener registration, which both
        // depend on them.
        deliveryRepos = env.getDeliveryRepository();
        msgRepos = env.getMessageRepository();

        // Convert message to a QA message.
        try {
            // If the conversion fails, qmsg stays null and props stays empty; the view is still
            // built, with an empty Properties table and no Content text.
            qmsg = QAMessageHelper.toMessage(msg, true);
            // Scan properties.
            for (Enumeration e = qmsg.getPropertyNames(); 
            e.hasMoreElements();) {
                String prop = (String)e.nextElement();
                // Values are kept as their own objects so the export can choose a type tag from
                // each value's class.
                props.put(prop, qmsg.getObjectProperty(prop));
            }
        } catch (QAMessageException e) {
            thiz.genv.getLogger().error(e);
        }
        // init runs before the listener is registered, so stateField and timeField already exist
        // when refreshData first fires.
        init();

        // This action is offered on every tab; getActions appends the actions of the selected tab
        // after it.
        actions.add(new AbstractAction("Export") {
            public final void actionPerformed(ActionEvent ev) {
                try {
                    StandardExporter.export(thiz);
                } catch (IOException e) {
                    thiz.genv.getLogger().error(e);
                }
            }
        });

        // The actions depend on the selected tab, so publish them again on each tab change.
        addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent ce) {
                // genv reads the new action list back through getActions, which depends on the tab
                // now selected.
                genv.setActions(thiz);
            }
        });
    
        // Events for a MessageBean or DeliveryBean with another message ID are ignored. Any other
        // object type, a message that could not be converted, or a failure to read this message's
        // ID, still triggers a refresh.
        lstnr = new BeanRepository.ChangeListener() {
            public final void repositoryChange(BeanRepository.ChangeEvent ev) {
                // Re-read message bean.
                Object o = ev.getObject();
                try {
                    if (thiz.qmsg != null && o instanceof MessageBean) {
                        if (!((MessageBean)o).getMsgId().equals(
                        thiz.qmsg.getMessageID())) {
                            return;
                        }
                    } else if (thiz.qmsg != null && o instanceof DeliveryBean) {
                        if (!((DeliveryBean)o).getMsgId().equals(
                        thiz.qmsg.getMessageID())) {
                            return; 
                        }
                    }
                } catch(QAMessageException qme) {
                    thiz.genv.getLogger().error(qme);
                }
                // Updates only the status and status-time labels; the other tabs keep what they
                // showed when they were built.
                refreshData(); 
            }
        };
        // Registered here as well as in addNotify; addNotify removes it first, so the first
        // display does not add it a second time.
        msgRepos.addChangeListener(lstnr);
        deliveryRepos.addChangeListener(lstnr);
    }

    /** Listens again when a closed view is shown again; the listener is held once. */
    public void addNotify() 
    {
        super.addNotify();
        // Removing before adding keeps one registration per repository when the constructor's
        // registration is still in place.
        msgRepos.removeChangeListener(lstnr);
        deliveryRepos.removeChangeListener(lstnr);
        msgRepos.addChangeListener(lstnr);
        deliveryRepos.addChangeListener(lstnr);
    }

    /** A closed view stops listening, so the repositories no longer hold and refresh it. */
    public void removeNotify() 
    {
        super.removeNotify();
        msgRepos.removeChangeListener(lstnr);
        deliveryRepos.removeChangeListener(lstnr);
    }

    /** ActionsAssociation: gets actions. */
    public Vector getActions() 
    {
        // When the selected tab has its own actions, a new Vector is returned with this view's
        // actions first; otherwise the field itself is returned, so a caller that changes it
        // changes this view's list.
        Component c = getSelectedComponent();
        if (c instanceof ActionsAssociation) {
            Vector tabActions = ((ActionsAssociation)c).getActions();
            Vector actions = new Vector();
            actions.addAll(this.actions);
            actions.addAll(tabActions);
            return actions;
        }
        return this.actions;
    }

    /**
     * Exporter: exports message data of this tab in XML.
     */
    public void export(Writer w) throws IOException {
        try {
            // The XML is written by an identity TransformerHandler with indenting on; each
            // startElement, characters and endElement triple produces one element.
            StreamResult sourceResult = new StreamResult(w);
            SAXTransformerFactory transFact = 
            (SAXTransformerFactory)TransformerFactory.newInstance();
            TransformerHandler handler = transFact.newTransformerHandler();
            Transformer transformer = handler.getTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            handler.setResult(sourceResult);
            handler.startDocument();

            // One empty attribute set is reused for every element, so no element carries
            // attributes.
            AttributesImpl attributes = new AttributesImpl();

            handler.startElement("","","message",attributes);

            // Sequence number.
            handler.startElement("", "", "sequence", attributes);
                String contents = (new StringBuffer()).append(
                msg.getSeqNo()).toString();
                char[] c = contents.toCharArray();
                handler.characters(c, 0, c.length);
            handler.endElement("", "", "sequence");
            
            // Message id.
            handler.startElement("", "", "id", attributes);
                c = msg.getMsgId().toCharArray();
                handler.characters(c, 0, c.length);
            handler.endElement("", "", "id");

            // Address.
            handler.startElement("", "", "address", attributes);
                c = msg.getAddress().toCharArray();
                handler.characters(c, 0, c.length);
            handler.endElement("", "", "address");

            // Originator.
            handler.startElement("", "", "originator", attributes);
                // A null originator still writes an empty originator element instead of leaving it
                // out; expires below follows the same rule.
                if (msg.getOriginator() != null) {
                    c = msg.getOriginator().toCharArray();
                    handler.characters(c, 0, c.length);
                }
            handler.endElement("", "", "originator");

            // Priority.
            handler.startElement("", "", "priority", attributes);
                contents = (new StringBuffer()).append(
                msg.getPriority()).toString();
                c = contents.toCharArray();
                handler.characters(c, 0, c.length);
            handler.endElement("", "", "priority");

            // Expires.
            handler.startElement("", "", "expires", attributes);
                if (msg.getExpires() != null) {
                    contents = msg.getExpires().toString();
                    c = contents.toCharArray();
                    handler.characters(c, 0, c.length);
                }
            handler.endElement("", "", "expires");

            // Properties.
            handler.startElement("", "", "properties", attributes);
            // Properties come out in the TreeMap's name order; each property element holds name,
            // type and value, and a null value leaves both type and value empty.
            for (Iterator iter = props.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                Object value = entry.getValue();
                handler.startElement("", "", "property", attributes);
                    // Name.
                    handler.startElement("", "", "name", attributes);
                        c = name.toCharArray();
                        handler.characters(c, 0, c.length);
                    handler.endElement("", "", "name");
                    handler.startElement("", "", "type", attributes);
                        // For example, an Integer 5 yields INT_TYPE and the value "5"; a Character
                        // or a Date falls through to STR_TYPE.
                        if (value != null) {
                            // Unrecognized value types are exported as strings.
                            contents = (value instanceof Boolean ?
                            MessagePropertyHelper.BOOL_TYPE :
                            value instanceof Byte ? MessagePropertyHelper.BYTE_TYPE :
                            value instanceof Short ? MessagePropertyHelper.SHORT_TYPE :
                            value instanceof Integer ? MessagePropertyHelper.INT_TYPE :
                            value instanceof Long ? MessagePropertyHelper.LONG_TYPE :
                            value instanceof Float ? MessagePropertyHelper.FLOAT_TYPE:
                            value instanceof Double ? MessagePropertyHelper.DOUBLE_TYPE:
                            value instanceof String ? MessagePropertyHelper.STR_TYPE :
                            MessagePropertyHelper.STR_TYPE).toString();
                            c = contents.toCharArray();
                            handler.characters(c, 0, c.length);
                        }
                    handler.endElement("", "", "type");

                    // Value.
                    handler.startElement("", "","value",attributes);
                        if (value != null) {
                            c = value.toString().toCharArray();
                            handler.characters(c, 0, c.length);
                        }
                    handler.endElement("", "", "value");
                handler.endElement("", "", "property");
            }
            handler.endElement("", "", "properties");

            // Content.
            if (msg.getContentSize() != 0) {
                if (qmsg instanceof QATextMessage) {
                    handler.startElement("", "", "textContent", attributes);
                        c = ((QATextMessage)qmsg).getText().toCharArray();
                        handler.characters(c, 0, c.length);
                    handler.endElement("", "", "textContent");
                } else if (qmsg instanceof QABinaryMessage) {
                    QABinaryMessage qabm = (QABinaryMessage)qmsg;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int readBytes = 0;
                    byte[] bytes = new byte[256];
                    // Reads in 256-byte chunks until readBytes returns -1. Only the bytes actually
                    // read in each chunk are written. The Content tab has read the body already,
                    // so it is rewound first.
                    qabm.reset();
                    // For a 600-byte body the reads return 256, 256 and 88, then -1, so exactly
                    // 600 bytes reach the buffer.
                    for (readBytes = qabm.readBytes(bytes); 
                    readBytes != -1; readBytes = qabm.readBytes(bytes)) {
                        bo.write(bytes, 0, readBytes);
                    }
                    handler.startElement("", "", "binaryContent", attributes);
                        StringBuffer sb = new StringBuffer();
                        bytes = bo.toByteArray();
                        // The hex dump uses the same grouping argument, 16, as the Content tab.
                        StringUtils.bytesToHexString(
                        sb, bytes, 0, bytes.length, 16);
                        c = sb.toString().toCharArray();
                        handler.characters(c, 0, c.length);
                    handler.endElement("", "", "binaryContent");
                }
            }
            handler.endElement("", "", "message");
            handler.endDocument();
        } catch (javax.xml.transform.TransformerConfigurationException tce) {
            // All three failure kinds become an IOException that carries only the message, which
            // the Export action then logs.
            throw(new IOException(tce.getMessage()));
        } catch (org.xml.sax.SAXException se) {
            throw(new IOException(se.getMessage()));
        } catch(QAMessageException qme) {
            throw(new IOException(qme.getMessage()));
        }
    }


    /**
     * Displays message properties.
     */
    private void init() {
        // Tabs appear in the order they are added; Summary is added first, so it is at index 0 and
        // selected by default.
        initSummary();
        // Show properties as a table.
        JTable proptable = new JTable(
        new PropertiesTableModel(thiz.props.entrySet().toArray()));
        thiz.add("Properties", new JScrollPane(proptable));

        // Show content.
        try {
            JTextArea area = new JTextArea();
            area.setEditable(false);
            byte[] bytes = thiz.msg.getContent();
            // A message that could not be converted shows no content.
            if (bytes != null && bytes.length != 0 && thiz.qmsg != null) {
                // Kind 2 is treated as text, which is also what the Summary tab labels "Text";
                // every other kind is read as a binary message.
                if (thiz.msg.getKind() != 2) {
                    QABinaryMessage qabm = (QABinaryMessage)thiz.qmsg;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int readBytes = 0;
                    byte[] b = new byte[256];
                    // Reading here leaves the binary body at its end, which is why export rewinds
                    // it before reading again.
                    for (readBytes = qabm.readBytes(b); 
                    readBytes != -1; readBytes = qabm.readBytes(b)) {
                        bo.write(b);
                    }
                    StringBuffer sb = new StringBuffer();
                    // The dump length comes from the bean's raw content array, bytes.length, not
                    // from the size of the stream copy.
                    StringUtils.bytesToHexString(sb, bo.toByteArray(), 0, 
                    bytes.length, 16);
                    area.setFont(new Font("Courier", Font.PLAIN, 12));
                    area.setText(sb.toString());
                } else {
                    area.setLineWrap(true);
                    area.setText(((QATextMessage)thiz.qmsg).getText());
                }
            }
            // The Content tab is added only when no exception is thrown; after a failure the error
            // is logged and History becomes the third tab.
            thiz.add("Content", new JScrollPane(area));
        } catch(QAMessageException e) {
            thiz.env.getLogger().error(e);
        } catch(java.io.IOException e) {
            thiz.env.getLogger().error(e);
        }

        // History.
        thiz.add("History", new DeliveriesUI(thiz.genv, 
        thiz.msg.getMsgId()));
    }

    /** Refreshes the status fields after a repository change. */
    final void refreshData() 
    {
        // The mapping matches initSummary: 1 pending, 10 receiving, 30 expired, 40 cancelled, 50
        // unreceivable, 60 received. Any other code goes to UNKNOWN_STATE with its number, for
        // example 20 gives UNKNOWN_STATE with "20".
        int status = msg.getStatus();
        String statusText = (status == 1 ? MessageResources.Keys.PENDING.toString() :
        status == 60 ? MessageResources.Keys.RECEIVED.toString() :
        status == 40 ? MessageResources.Keys.CANCELLED.toString() :
        status == 30 ? MessageResources.Keys.EXPIRED.toString() :
        status == 10 ? MessageResources.Keys.RECEIVING.toString() :
        status == 50 ? MessageResources.Keys.UNRECEIVABLE.toString() :
        MessageResources.Keys.UNKNOWN_STATE.toString(new StringBuffer().append(status).toString()));
        stateField.setText(statusText);
        java.util.Date date = msg.getStatusTime();
        // java.sql.Timestamp prints the time as yyyy-mm-dd hh:mm:ss.fffffffff; a null time leaves
        // the label empty.
        timeField.setText(date == null ? "" : (new java.sql.Timestamp(date.getTime())).toString());
    }


    /**
     * Display summary tab.
     */
    private void initSummary() {
        JPanel panel = new JPanel();
        // Compact grid layout.
        panel.setLayout(new SpringLayout());
        QAAddress addr;
        {
            String address = msg.getAddress();
            if (address != null) {
                // The first single backslash separates the first address part from the rest, and a
                // doubled backslash stands for a literal backslash. For example, the text a\\b\c
                // skips the pair at position 1, finds the separator at 4, and builds
                // QAAddress("a\b", "c").
                int index1 = address.indexOf('\\');
                if (index1 == -1) {
                    addr = new QAAddress(address);
                } else {
                    // Re-determine index in which any double backslashes do
                    // not confuse search.
                    int index2 = address.indexOf("\\\\");
                    if ((index2 != -1) && (index2 == index1)) {
                        // Each pass steps past a backslash pair and searches again from just after
                        // it, until the first backslash found is no longer the start of a pair.
                        do {
                            // A pair at the very end of the address leaves no separator.
                            if ((index2 + 2) >= address.length()) {
                                index1 = index2 = -1;
                            } else {
                                index1 = address.indexOf('\\', index2 + 2);
                                index2 = address.indexOf("\\\\", index2 + 2);
                            }
                        } while((index1 != -1) && (index2 != -1) && (index2 == index1));
                    }                    
                    if (index1 == -1) {
                        // With no separator, the whole address, with its pairs collapsed, is
                        // passed as a single argument.
                        addr = new QAAddress(address.replaceAll("\\\\\\\\", "\\\\"));
                    } else if (index1 == 0) {
                        // A leading separator gives an empty first part and passes everything
                        // after it as the second.
                        addr = new QAAddress("", address.substring(1));
                    } else {
                        addr = new QAAddress(
                        address.substring(0, index1).replaceAll("\\\\\\\\", "\\\\"), 
                        address.substring(index1 + 1, 
                        address.length()));
                    }
                }
            } else {
                addr = null;
            }
        }

        panel.add(new JLabel("Sequence #"));
        panel.add(new JLabel((new Integer(msg.getSeqNo())).toString()));
        panel.add(new JLabel("Message ID"));
        panel.add(new JLabel(msg.getMsgId()));
        panel.add(new JLabel("Address"));
        panel.add(new JLabel(addr.getNativeAddress()));
        panel.add(new JLabel("Client"));
        {
            if (env.isServerStore()) {
                // The client name is addr.getAddress() without its first character; in a server
                // store it is a link that opens a ClientUI for that client.
                HyperLink link = new HyperLink(addr.getAddress().substring(1));
                link.addActionListener(new ActionListener() {
                    public final void actionPerformed(java.awt.event.ActionEvent ev) {
                        genv.showObject(new ClientUI(genv, addr.getAddress().substring(1)));
                    }
                });
                panel.add(link);
            } else {
                panel.add(new JLabel(addr.getAddress().substring(1)));
            }
        }
        panel.add(new JLabel("Originator"));
        {
            if (env.isServerStore()) {
                // In a server store the originator is also a link that opens its ClientUI.
                HyperLink link = new HyperLink(msg.getOriginator());
                link.addActionListener(new ActionListener() {
                    public final void actionPerformed(java.awt.event.ActionEvent ev) {
                        genv.showObject(new ClientUI(genv, msg.getOriginator()));
                    }
                });
                panel.add(link);
            } else {
                panel.add(new JLabel(msg.getOriginator()));
            }
        }
        panel.add(new JLabel("Status"));
        int status = msg.getStatus();
        String statusText = (status == 1 ? MessageResources.Keys.PENDING.toString() :
        status == 60 ? MessageResources.Keys.RECEIVED.toString() :
        status == 40 ? MessageResources.Keys.CANCELLED.toString() :
        status == 30 ? MessageResources.Keys.EXPIRED.toString() :
        status == 10 ? MessageResources.Keys.RECEIVING.toString() :
        status == 50 ? MessageResources.Keys.UNRECEIVABLE.toString() :
        MessageResources.Keys.UNKNOWN_STATE.toString(new StringBuffer().append(status).toString()));
        // Kept in a field so refreshData can replace the text after a repository change.
        stateField = new JLabel(statusText);
        panel.add(stateField);
        panel.add(new JLabel("Status time"));
        java.util.Date date = msg.getStatusTime();
        timeField = new JLabel((date == null ? "" : (new java.sql.Timestamp(date.getTime())).toString()));
        panel.add(timeField);
        panel.add(new JLabel("Priority"));
        panel.add(new JLabel((new Integer(msg.getPriority())).toString()));
        panel.add(new JLabel("Expires"));
        java.util.Date expdate = msg.getExpires();
        panel.add(new JLabel(expdate == null ? "" : (new java.sql.Timestamp(expdate.getTime())).toString()));
        panel.add(new JLabel("Content"));
        panel.add(new JLabel(msg.getKind() == 2 ?
        "Text" : "Binary"));
        panel.add(new JLabel("Content size"));
        panel.add(
        new JLabel(
        (new Integer(msg.getContentSize())).toString()));
        // Lay out label/value pairs as a two-column grid.
        SpringUtilities.makeCompactGrid(panel, 11, 2, 5, 5, 5, 5);
        this.add("Summary", panel);
    }

    /**
     * Display properties tab.
     */
    private void initProperties() {
        // Show properties as a table.
        JTable proptable = new JTable(
        new PropertiesTableModel(props.entrySet().toArray()));
        this.add("Properties", new JScrollPane(proptable));
    }

    /**
     * Builds the same Content tab that init builds, except that it does not check whether qmsg is
     * null.
     */
    private void initContent() {
        try {
            JTextArea area = new JTextArea();
            area.setEditable(false);
            byte[] bytes = msg.getContent();
            if (bytes != null && bytes.length != 0) {
                if (msg.getKind() != 2) {
                    QABinaryMessage qabm = (QABinaryMessage)qmsg;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int readBytes = 0;
                    byte[] b = new byte[256];
                    for (readBytes = qabm.readBytes(b); 
                    readBytes != -1; readBytes = qabm.readBytes(b)) {
                        bo.write(b);
                    }
                    StringBuffer sb = new StringBuffer();
                    StringUtils.bytesToHexString(sb, bo.toByteArray(), 0, 
                    bytes.length, 16);
                    area.setFont(new Font("Courier", Font.PLAIN, 12));
                    area.setText(sb.toString());
                } else {
                    area.setLineWrap(true);
                    area.setText(((QATextMessage)qmsg).getText());
                }
            }
            this.add("Content", new JScrollPane(area));
        } catch(QAMessageException e) {
            env.getLogger().error(e);
        } catch(java.io.IOException e) {
            env.getLogger().error(e);
        }
    }

    /**
     * Builds the same History tab that init adds last.
     */
    private void initHistory() {
        this.add("History", new DeliveriesUI(genv, msg.getMsgId()));
    }

    /**
     * Message properties table model.
     */
    static class PropertiesTableModel extends AbstractTableModel {
        /** Column names. */
        final String[] colNames = {
            "Name", "Value"
        };

        /** Properties. */
        private Object[] props;

        public PropertiesTableModel(Object[] props) {
            this.props = props;
        }

        public String getColumnName(int index) {
            return colNames[index];
        }

        public Class getColumnClass(int index) {
            // Both columns report String, so JTable shows every value, numbers included, through
            // its toString; any other index gives null.
            return (index == 0) ? String.class : (index == 1) ? String.class
          : null;
        }

        public int getRowCount() {
            // A null array yields zero rows.
            return props == null ? 0 : props.length;
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public Object getValueAt(int row, int col) {
            // Each element must be a Map.Entry, which init ensures by passing
            // entrySet().toArray().
            Map.Entry prop = (Map.Entry)props[row];
            // Any column other than 0 or 1 yields an empty string.
            return (col == 0) ? prop.getKey() : 
            col == 1 ? prop.getValue() : "";
        }
    }
}
