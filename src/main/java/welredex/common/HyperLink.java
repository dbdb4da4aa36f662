/*
 * Shows text as an underlined blue link that turns orange while the mouse is pressed. Each click
 * sends an ACTION_PERFORMED event, with this label as source and an empty command, to every
 * listener in the order added.
 */
package welredex.common;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.event.MouseInputAdapter;

public class HyperLink extends JLabel {

    private String utext;
    Vector actionListeners = new Vector();
    /**
     * Inside the anonymous mouse adapter, this would mean the adapter, so the event source is
     * taken from this field.
     */
    HyperLink thiz = this;
    public HyperLink(String text) {
        super(HyperLink.hyperLinkText(text));
        this.setHorizontalAlignment(LEFT);
        this.setForeground(Color.BLUE);
        this.utext = text;

        this.addMouseListener(new MouseInputAdapter(){

            public final void mousePressed(MouseEvent e) {
                setForeground(Color.ORANGE);
            }
            public final void mouseReleased(MouseEvent e) {
                setForeground(Color.BLUE);
            }

            public final void mouseClicked(MouseEvent e){

                Iterator iter = actionListeners.iterator();
                while(iter.hasNext()){
                    ((ActionListener)iter.next()).actionPerformed(new ActionEvent(thiz, ActionEvent.ACTION_PERFORMED, ""));
                }

            }

        });

    }

    public void addActionListener(ActionListener al){
        actionListeners.add(al);
    }

    public void removeActionListener(ActionListener al){
        actionListeners.remove(al);

    }

    public void setText(String text){
        super.setText(HyperLink.hyperLinkText(text));
        this.utext = text;
    }

    /**
     * The text goes in unescaped, so any markup it contains is read as HTML.
     */
    private static String hyperLinkText(String text){
        return "<html><u>"+text+"</u></html>";
    }

}
