/*
 * Runs a page-by-page flow for sending a text message as an SMS, driven by calling step once per
 * frame. state picks the page: 0 intro, 1 a native form asking for the number, 2 sending, 3 sent,
 * 4 failed, 5 empty number, and -1 cancelled. commandAction, registered on the form, moves state
 * from 1 to 2 or -1. step returns 0 while the flow runs, 1 after the sent page and 2 on cancel or
 * failure, and resets all state on any non-zero return. Call setMessage before each run, since
 * reset clears the message.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsScreen
    implements Runnable, CommandListener
{

    public static void setMessage( String message )
    {
        SmsScreen.message = message;
    }

    /**
     * A state whose page is not yet current is shown on one call and acted on from the next. For
     * state 2 this means the sending page appears for one frame before the blocking send.
     */
    public static int step( int dt )
    {
        GameMidlet.skipNextUpdate = true;
        int result = 0;
        if ( state == -1 )
        {
            reset();
            return 2;
        }
        if ( pages == null )
            buildPages();
        if ( currentPage != null && currentPage == pages[state] )
        {
            if ( state == 2 )
                try
                {
                    // A missing or empty number leads to the error page, whose command returns to
                    // the form.
                    if ( ( phoneNumber = phoneField.getString() ) == null || phoneNumber.equals( "" ) )
                    {
                        state = STATE_ERROR;
                    } else
                    {
                        Display2.prepareSend();
                        try
                        {
                            // Success sets state 3 and any exception sets state 4. The connection
                            // is closed either way, and errors on close are ignored.
                            connection = (MessageConnection)Connector.open( new StringBuffer().append( "sms://" ).append( phoneNumber ).toString() );
                            TextMessage textMessage = (TextMessage)connection.newMessage( "text" );
                            textMessage.setAddress( new StringBuffer().append( "sms://" ).append( phoneNumber ).toString() );
                            textMessage.setPayloadText( message );
                            connection.send( textMessage );
                            state = 3;
                        }
                        catch ( Exception e )
                        {
                            state = 4;
                        }
                        finally
                        {
                            try
                            {
                                connection.close();
                                connection = null;
                            }
                            catch ( Exception _ex ) { }
                        }
                    }
                }
                catch ( Exception _ex ) { }
            else
            {
                int event[];
                // A non-null event means the page's command was used. On the intro page, option 5
                // cancels with result 2 and any other option goes to the form.
                if ( ( event = currentPage.update( dt ) ) != null )
                {
                    if ( state == 0 )
                        if ( event[1] == 5 )
                        {
                            result = RESULT_SENTFAILED;
                        } else
                        {
                            state = 1;
                        }
                    if ( state == 3 )
                        result = 1;
                    if ( state == 4 )
                        result = RESULT_SENTFAILED;
                    if ( state == 5 )
                        state = 1;
                }
            }
            if ( result != 0 )
                reset();
        } else
        if ( state == 1 )
        {
            if ( currentPage != null )
            {
                currentPage = null;
                Display2.clearSoftKeys();
                Display2.setActive( false);
                // Constraint 3 is TextField.PHONENUMBER, limited to 15 characters. Command types 1
                // and 2 are SCREEN and BACK.
                phoneField = new TextField( Display2.getText(466), "", 15, 3);
                form = new Form(Display2.getText(49));
                form.append( phoneField);
                form.append( message);
                sendCommand = new Command(Display2.getText(467), 1, 0);
                backCommand = new Command(Display2.getText(11), 2, 0);
                form.addCommand( sendCommand);
                form.addCommand( backCommand);
                if ( instance == null )
                    instance = new SmsScreen();
                form.setCommandListener( instance);
                GameMidlet.setScreen( form);
            }
        } else
        {
            currentPage = pages[state];
            currentPage.show();
        }
        return result;
    }

    /**
     * Builds six pages indexed by state. Page 1 is never shown because state 1 uses the form, and
     * page 2 has no command, so it cannot be dismissed.
     */
    public static void buildPages()
    {
        if ( introText == null )
            introText = Display2.getText(INTRO_TEXT);
        pages = new Menu[6];
        String heading = Display2.getText(49);
        for ( int i = 0; i < pages.length; i++ )
        {
            String body = null;
            int option = -1;
            int option2 = -1;
            if ( i == 0 )
            {
                body = introText;
                option = 1;
                option2 = 5;
            }
            if ( i == 2 )
                body = Display2.getText(462);
            if ( i == 3 )
            {
                body = Display2.getText(463);
                option = 1;
            }
            if ( i == 4 )
            {
                body = Display2.getText(464);
                option = 1;
            }
            if ( i == 5 )
            {
                body = Display2.getText(465);
                option = 1;
            }
            pages[i] = new Menu();
            pages[i].setLayout(1, 1, 0);
            pages[i].setTitle(heading, null, 1);
            pages[i].addItem(0, 1, body, null, 0);
            pages[i].setSize(360, Display2.getHeight());
            if ( option != -1 )
                pages[i].addCommand( option, 0);
            if ( option2 != -1 )
                pages[i].addCommand( option2, 1);
        }

    }

    /**
     * Forwards to the current page, which is null while the form is shown.
     */
    public static void paint( Graphics g )
    {
        if ( currentPage != null )
            currentPage.paint( g, 0, 0);
    }

    public static void pressKey( int key_code, int event_type )
    {
        if ( currentPage != null )
            currentPage.keyEvent( key_code, event_type);
    }

    public static void pointerEvent( int x, int y, int event_type )
    {
        if ( currentPage != null )
            currentPage.pointerEvent( x, y, event_type);
    }

    private static void reset()
    {
        Display2.clearSoftKeys();
        state = 0;
        pages = null;
        currentPage = null;
        message = null;
        introText = null;
        sendCommand = null;
        backCommand = null;
        form = null;
        phoneField = null;
        instance = null;
    }

    /**
     * Ignores commands outside state 1. The send command moves to sending, and any other command
     * cancels.
     */
    public final void commandAction( Command cmd, Displayable d )
    {
        if ( state == 1 )
        {
            if ( cmd == sendCommand )
                state = 2;
            else
                state = -1;
            Display2.setActive( true);
        }
    }

    public final void run()
    {
    }

    public static final int RESULT_SENTFAILED = 2;
    private static final int STATE_ERROR = 5;
    private static int state = 0;
    private static Form form;
    private static TextField phoneField;
    private static Command sendCommand;
    private static Command backCommand;
    private static final int INTRO_TEXT = 461;
    private static String introText;
    private static String message;
    private static String phoneNumber;
    private static Menu currentPage;
    private static Menu pages[];
    private static SmsScreen instance;
    private static MessageConnection connection;
}
