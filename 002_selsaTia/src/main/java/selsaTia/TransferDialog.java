package selsaTia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public final class TransferDialog extends JDialog implements ActionListener {
	// model to store all the anonymous names
    private DefaultListModel anonymousModel = new DefaultListModel();
 // model to store all HD names
    private DefaultListModel helpDeskModel = new DefaultListModel();
    private JLabel anonymousLabel;
    private JLabel helpDeskLabel;
    // list of anonymous list
    private JList anonymousList;
    // list of helpdesk list
    private JList helpDeskList;
    // scroll bar
    private JScrollPane anonymousScroll;
    private JScrollPane helpDeskScroll;
    // user has to choose one transfer user and one help desk user to receive the anonymous user
    private JButton okButton;
    // user can cancel the transfer procedure 
    private JButton cancelButton;
    
    // result array to store the transfer username and received hd username
    private String[] result;
    private boolean confirmed;
    // getter for confirm 
    public final boolean isConfirmed() {
        return confirmed;
    }
    // getter for result
    public final String[] getResult() {
        return result;
    }

    /**
     * @param frame
     * @param modal
     * @param connection
     */
    public TransferDialog( JFrame frame, boolean modal, ServerConnection connection ) {
        super( frame, true );
        // split the users into help desk users and anonymous users
        for ( int i = 0; i < connection.users.length; i++ ) {
            if ( connection.users[i].substring( 0, 2 ).equalsIgnoreCase( "HD" ) ) {
                helpDeskModel.addElement( connection.users[i] );
            } else {
                anonymousModel.addElement( connection.users[i] );
            }
        }
        // initializing
        result = new String[2];
        confirmed = false;
        setLayout( new BorderLayout() );
        // configure panels
        JPanel anonymousPanel = new JPanel();
        anonymousPanel.setLayout( new BoxLayout( anonymousPanel, BoxLayout.Y_AXIS ) );
        JPanel helpDeskPanel = new JPanel();
        helpDeskPanel.setLayout( new BoxLayout( helpDeskPanel, BoxLayout.Y_AXIS ) );
        anonymousLabel = new JLabel( "choose user:          " );

        helpDeskLabel = new JLabel( "choose Help Desk User:" );
        anonymousList = new JList( anonymousModel );
        helpDeskList = new JList( helpDeskModel );

        anonymousScroll = new JScrollPane( anonymousList );
        helpDeskScroll = new JScrollPane( helpDeskList );
        anonymousScroll.setPreferredSize( helpDeskScroll.getPreferredSize() );
        anonymousList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        anonymousList.setSelectedIndex( 0 );
        helpDeskList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        helpDeskList.setSelectedIndex( 0 );
        anonymousList.setVisibleRowCount( 10 );
        helpDeskList.setVisibleRowCount( 10 );
        anonymousPanel.add( anonymousLabel );
        anonymousPanel.add( anonymousScroll );
        helpDeskPanel.add( helpDeskLabel );
        helpDeskPanel.add( helpDeskScroll );
        JPanel top = new JPanel();
        top.setLayout( new BoxLayout( top, BoxLayout.X_AXIS ) );
        top.add( anonymousPanel );
        top.add( Box.createRigidArea( new Dimension( 20, 0 ) ) );
        top.add( helpDeskPanel );
        JPanel buttons = new JPanel();
        buttons.setLayout( new FlowLayout( FlowLayout.CENTER ) );

        okButton = new JButton( "OK" );
        cancelButton = new JButton( "Cancel" );
        okButton.addActionListener( this );
        cancelButton.addActionListener( this );
        okButton.setPreferredSize( cancelButton.getPreferredSize() );
        buttons.add( okButton );
        buttons.add( cancelButton );

        setLocationRelativeTo( frame );
        add( top, BorderLayout.CENTER );
        add( buttons, BorderLayout.SOUTH );
    }

    /**
     * store the username received and transfer username
     */
    @Override
    public final void actionPerformed( ActionEvent event ) {
        if ( okButton == event.getSource() ) {
            result[0] = (String)anonymousList.getSelectedValue();

            result[1] = (String)helpDeskList.getSelectedValue();
            if ( result[0] == null || result[1] == null ) {
                confirmed = false;
                // both a user and a help desk user must be selected. Show a error message popup
                JOptionPane.showMessageDialog( this,
                        "Please choose one user to transfer and one HD user to transfer to!",
                        "Error", JOptionPane.ERROR_MESSAGE );
            } else {
                confirmed = true;
                setVisible( false );
            }
        }
        // the user chooses not to transfer a user
        if ( cancelButton == event.getSource() ) {
            confirmed = false;
            setVisible( false );
        }
    }
}
