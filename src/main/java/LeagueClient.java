/*
 * Collects login, account and league details on a phone form, serializes them as UTF strings and
 * posts them over HTTP on a background thread. showForm records the action. commandAction copies
 * the typed fields into the static settings and builds the body with one of the request methods,
 * which passes it to prepareRequest to fix pendingBody and requestUrl. It then saves state to the
 * "ML" record store and starts run(). All fields are static, so every instance shares the same
 * settings, pending request and state flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class LeagueClient implements Runnable, CommandListener, Loader {

    /**
     * Kind of the last request built: 0 login, 1 create account, 2 create league, 3 join league;
     * dispatchEvent drops events while it is 13.
     */
    public static int requestType;
    /**
     * Ten ints persisted by saveState; the constructor seeds indices 2, 3, 5 and 8, and loadState
     * may then overwrite them.
     */
    public static int[] counters;
    private static long timestamp;
    /**
     * Twenty strings persisted in index order; the form stores the user name in 1, the password in
     * 4 and the email in 2, while 3 and 5 to 9 are written into request bodies.
     */
    public static String[] settings;
    private static String leagueName;
    private static String joinCode;
    /**
     * Five rows of three strings that are only stored and restored here.
     */
    private static String[][] records;
    private static int state = 0;
    /**
     * Set by prepareRequest and cleared by run once it has been written.
     */
    private static byte[] pendingBody;
    private static String requestUrl;
    private static String baseUrl;
    public static HudPainter listener;
    public static int pendingAction;
    private static TextField inputField;
    private static TextField secondField;
    private static Command okCommand;
    private static Command cancelCommand;
    /**
     * commandAction ignores every command until the first showForm sets this.
     */
    private static boolean formActive = false;

    public LeagueClient() {
        counters = new int[10];
        settings = new String[20];
        settings[0] = "";
        settings[1] = "";
        settings[4] = "";
        settings[8] = "85";
        settings[9] = "yes";
        settings[5] = "0";
        settings[6] = GameCanvas.getTextItem(2);
        settings[7] = "" + System.getProperty("microedition-locale");
        settings[3] = "";
        settings[2] = "";
        baseUrl = GameCanvas.getTextItem(4);
        counters[3] = 3;
        counters[2] = 5;
        settings[12] = "";
        counters[5] = -1;
        counters[8] = 1;
        records = new String[5][3];
        // Runs after the defaults are filled, so a saved "ML" record replaces them; state is reset
        // to 0 afterwards whatever was loaded.
        loadState();
        state = 0;
    }

    // 0 while a request is open or posting, 2 once run() has ended or the form was cancelled.
    public final int getState() {
        return state;
    }

    // Shows the form for request action (5 log in, 2 create account, 8 create league, 11 join
    // league). OK posts it on a new thread; OK and Cancel both give the display back to the game.
    public final void showForm(int action) {
        Form form = new Form(GameCanvas.getGameName());
        pendingAction = action;
        state = 0;
        // The first field is prefilled with the saved user name only for log in (5) and create
        // account (2).
        inputField = new TextField(action == 8 ? "联赛名称" : action == 11 ? "邀请码" : "用户名",
                action == 5 || action == 2 ? settings[1] : "", 64, TextField.ANY);
        // The second field masks input and holds the saved password for log in; for other actions
        // it takes an email, and the form shows it only for actions 5 and 2.
        secondField = new TextField(action == 5 ? "密码" : "电子邮件",
                action == 5 ? settings[4] : settings[2], 64,
                action == 5 ? TextField.PASSWORD : TextField.EMAILADDR);
        form.append(inputField);
        if(action == 5 || action == 2) {
            form.append(secondField);
        }
        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.CANCEL, 1);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        formActive = true;
        // The game canvas is hidden before the form takes the display, and commandAction shows it
        // again on OK or Cancel.
        GameCanvas.setDisplayed(false);
        DChocMIDlet.setCurrent(form);
    }

    private void requestLogin() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Six UTF strings in a fixed order, each written with a two-byte length prefix, so the
            // receiver must read them back in this same order.
            out.writeUTF(settings[8]);
            out.writeUTF(settings[6]);
            out.writeUTF(DChocMIDlet.getInstance().getAppProperty("MIDlet-Version"));
            out.writeUTF(settings[1]);
            out.writeUTF(settings[4]);
            out.writeUTF(settings[5]);
            out.close();
        } catch(IOException ignored) {
        }
        // Set before prepareRequest so the type matches the body being stored.
        requestType = 0;
        prepareRequest(bytes, "login");
    }

    private void requestCreateAccount(boolean verify) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String suffix = "";
        try {
            out.writeUTF(settings[8]);
            out.writeUTF(settings[6]);
            out.writeUTF(DChocMIDlet.getInstance().getAppProperty("MIDlet-Version"));
            out.writeUTF(settings[1]);
            out.writeUTF(settings[2]);
            out.writeUTF(GameCanvas.getGameName());
            out.writeUTF(settings[7]);
            out.writeUTF(settings[5]);
            out.writeUTF(settings[9]);
            // verify changes only the method name, giving "createVAccount"; the body is the same,
            // and commandAction always passes false.
            if(verify) {
                suffix = "V";
            }

            out.close();
        } catch(IOException ignored) {
        }

        requestType = 1;
        prepareRequest(bytes, "create" + suffix + "Account");
    }

    private void requestCreateLeague() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(settings[8]);
            out.writeUTF(settings[6]);
            out.writeUTF(DChocMIDlet.getInstance().getAppProperty("MIDlet-Version"));
            out.writeUTF(settings[3]);
            out.writeUTF(leagueName);
            out.close();
        } catch(IOException ignored) {
        }

        requestType = 2;
        prepareRequest(bytes, "createLeague");
    }

    private void requestJoinLeague() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(settings[8]);
            out.writeUTF(settings[6]);
            out.writeUTF(DChocMIDlet.getInstance().getAppProperty("MIDlet-Version"));
            out.writeUTF(settings[3]);
            // The join code is lowercased, so "AbC" and "abc" post the same body.
            out.writeUTF(joinCode.toLowerCase());
            out.close();
        } catch(IOException ignored) {
        }

        requestType = 3;
        prepareRequest(bytes, "joinLeague");
    }

    // Stores the body and target URL for run(), only while state is 0.
    private static void prepareRequest(ByteArrayOutputStream bytes, String method) {
        // When state is not 0 the earlier body and URL stay in place. For method "login" the URL
        // becomes baseUrl followed by "services/hybrid/login".
        if(state == 0) {
            pendingBody = bytes.toByteArray();
            requestUrl = baseUrl + "services/hybrid/" + method;
        }
    }

    /**
     * Forwards a view event to the listener unless requestType is 13 or no listener is set.
     */
    public static void dispatchEvent(int view, int userData) {
        if(requestType == 13) {
            return;
        }

        if(listener != null) {
            listener.handleEvent(view, userData);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(!formActive) {
            return;
        }

        // Cancel gives the display back and marks the exchange finished; the next check then
        // returns, because Cancel is not OK.
        if(command == cancelCommand) {
            GameCanvas.setDisplayed(true);
            state = 2;
        }
        if(command != okCommand) {
            return;
        }

        GameCanvas.setDisplayed(true);
        // Log in is handled in its own branch, but both paths end the same way: save, then post on
        // a new thread.
        if(pendingAction == 5) {
            settings[1] = inputField.getString();
            settings[4] = secondField.getString();
            requestLogin();
        }
        else {
            if(pendingAction == 2) {
                settings[1] = inputField.getString();
                settings[2] = secondField.getString();
                requestCreateAccount(false);
            }
            else if(pendingAction == 11) {
                joinCode = inputField.getString();
                requestJoinLeague();
            }
            else if(pendingAction == 8) {
                leagueName = inputField.getString();
                requestCreateLeague();
            }

            // Saving before the thread starts keeps the typed values even if the post fails.
            saveState();
            new Thread(this).start();
            return;
        }

        saveState();
        new Thread(this).start();
    }

    // Persists counters, settings, timestamp and records to the "ML" record store.
    private static void saveState() {
        // Record layout: 10 ints, 20 UTF strings, one long, then 15 UTF strings row by row;
        // loadState reads the same sequence.
        int i;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for(i = 0; i < 10; ++i) {
                out.writeInt(counters[i]);
            }

            for(i = 0; i < 20; ++i) {
                // A null would make writeUTF throw a NullPointerException, the catch below would
                // end the save, and nothing would be written, so nulls become "".
                if(settings[i] == null) {
                    settings[i] = "";
                }

                out.writeUTF(settings[i]);
            }

            out.writeLong(timestamp);
            for(i = 0; i < 5; ++i) {
                int j = 0;
                while(j < 3) {
                    if(records[i][j] == null) {
                        records[i][j] = "";
                    }

                    out.writeUTF(records[i][j]);
                    ++j;
                }
            }

            out.close();
            GameCanvas.writeRecordStore("ML", bytes.toByteArray());
            return;
        }
        catch(Exception ignored) {
            return;
        }
    }

    private static void loadState() {
        byte[] data;
        // With no saved record the constructor defaults stay in effect.
        if((data = GameCanvas.readRecordStore("ML")) == null) {
            return;
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int i;
            // A short or corrupt record makes a read throw partway; the fields read before that
            // keep their loaded values and the rest keep their defaults.
            for(i = 0; i < 10; ++i) {
                counters[i] = in.readInt();
            }

            for(i = 0; i < 20; ++i) {
                settings[i] = in.readUTF();
            }

            timestamp = in.readLong();
            for(i = 0; i < 5; ++i) {
                int j = 0;
                while(j < 3) {
                    records[i][j] = in.readUTF();
                    ++j;
                }
            }

            in.close();
            return;
        }
        catch(Exception ignored) {
        }
    }

    // Posts the pending body to the prepared URL; the response is not read.
    public final void run() {
        HttpConnection connection = null;
        try {
            // requestUrl must already have been set through prepareRequest before the thread
            // starts.
            connection = (HttpConnection) Connector.open(requestUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Accept-Language", GameCanvas.getGameName());
            // Content-Length is the exact size of the buffered body, which is known in advance
            // because the whole body is built in memory first.
            connection.setRequestProperty("Content-Length", "" + pendingBody.length);
            DataOutputStream out = connection.openDataOutputStream();
            try {
                out.write(pendingBody);
            }
            finally {
                try {
                    out.close();
                }
                catch(IOException ignored) {
                }
            }

            // The body is dropped once written, so a second run without a new prepareRequest would
            // fail on pendingBody.length and reach the catch.
            pendingBody = null;
            // Opening the input stream moves the HTTP connection into its connected state, so the
            // request is sent and the response begins before the stream is closed.
            connection.openDataInputStream().close();
        }
        catch(Exception ignored) {
        }
        finally {
            try {
                // Closing in finally releases the connection whether or not the post succeeded; if
                // Connector.open failed, the null connection's exception is caught here.
                connection.close();
            } catch(Exception ignored) {
            }
        }
        // From here getState reports 2, whether the post succeeded or an Exception was caught
        // above.
        state = 2;
    }
}
