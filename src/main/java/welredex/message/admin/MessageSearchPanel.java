/*
 * Builds a small Swing panel where the user either lists all messages or types a search condition,
 * then presses Search to open a MessagesUI result view. The two radio buttons share a ButtonGroup
 * and switch whether conditionText is enabled. The Search handler reads that enabled state to
 * decide whether to pass the typed text or null. Controls are stacked in one GridBagLayout column
 * inside a left-aligned FlowLayout, and the text area takes the remaining space.
 */
package welredex.message.admin;

import welredex.message.MessageResources;
import welredex.message.repository.MessageEnvironment;
import welredex.objrepos.ObjectRepositoryException;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Panel to select message search criteria.
 */
public class MessageSearchPanel extends JPanel implements MessageResources.Keys 
{
    /**
     * Set true by init and by the "All messages" button, and false by "Search criteria"; the
     * Search handler reads conditionText's enabled state instead of this flag.
     */
    boolean srchAll;
    /**
     * Its enabled state decides the mode when Search is pressed; it is created disabled to match
     * the preselected "All messages" button.
     */
    JTextArea conditionText;
    private MessageEnvironment env;
    GUIEnvironment genv;
    /**
     * Each entry pairs a display label with a column name; ColumnSearch.toString returns the
     * label, so entries can be shown directly in Swing lists.
     */
    private static ColumnSearch[] colSrchs = {
        new ColumnSearch("Message ID", "msgid"),
        new ColumnSearch("Address", "address"),
        new ColumnSearch("Originating client", "originator"),
        new ColumnSearch("Status", "status"),
        new ColumnSearch("Created", "statustime"),
        new ColumnSearch("Expires", "expires"),
        new ColumnSearch("Priority", "priority"),
        new ColumnSearch("Text content", "content"),
        new ColumnSearch("Content size", "contentsize"),
        new ColumnSearch("Synchronization status", "syncstatus")
    };

    MessageSearchPanel(GUIEnvironment genv) throws InitializationException {
        // Both environments are stored before init runs, because the listeners built there reach
        // genv.
        this.genv = genv;
        this.env = genv.getMessageEnvironment();
        init();
    }

    private void init() 
    {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        JButton searchButton = new JButton("Search");
        searchButton.addActionListener(new ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent ev) {
                try {
                    // A null condition asks for all messages, so text typed while "All messages"
                    // is selected is ignored.
                    genv.showObject(new MessagesUI(genv, 
                    conditionText.isEnabled() ? conditionText.getText() : null, null));
                } catch (ObjectRepositoryException e) {
                    // Repository failures are only logged, and no result view is opened.
                    genv.getLogger().error(e);
                }
            }
        });
        
        srchAll = true;
        
        JRadioButton allMsgs = new JRadioButton("All messages");
        allMsgs.addActionListener(new ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent ev) {
                srchAll = true;
                conditionText.setEnabled(false);
            }
        });
        // setSelected fires no ActionListener, so the disabled text area at startup comes from the
        // setEnabled(false) call further down, not from this button's handler.
        allMsgs.setSelected(true);
 
        JRadioButton subsetMsgs = new JRadioButton("Search criteria");
        subsetMsgs.addActionListener(new ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent ev) {
                srchAll = false;
                conditionText.setEnabled(true);
            }
        });
        
        // The group makes the two choices exclusive, so exactly one mode is active once the
        // default is selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(allMsgs);
        bg.add(subsetMsgs);

        // These constraints are shared by every row: column 0, one cell each, 5-pixel margins; the
        // next two rows change only gridy.
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 5);
        panel.add(searchButton, c);
        
        c.gridy = 1;
        panel.add(allMsgs, c);

        c.gridy = 2;
        panel.add(subsetMsgs, c);
        
        c.gridy = 3;
        // Full weights, REMAINDER spans and BOTH fill let the text area take all leftover space
        // and grow with the panel.
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;

        // Six rows by 40 columns sets the area's preferred size, which the scroll pane uses.
        conditionText = new JTextArea(null, 6, 40);
        conditionText.setEnabled(false);
        panel.add(new JScrollPane(conditionText), c);

        add(panel);
    }

    /**
     * Holds a display label and a column name; toString gives the label so Swing components show
     * it.
     */
    static class ColumnSearch {
        String descName; // 'Address'
        String column; // 'address'
        ColumnSearch(String descName, String column) {
            this.descName = descName;
            this.column = column;
        }
        public String toString() {
            return descName;
        }
    }

}
