import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The player's purchases and lives, shared as static fields, kept in record store 3, and the SMS
 * send that buys them (screens 35 to 37 and 45) or uploads the QQ score (screen 41).
 */
public final class GameState {
    // Purchase flow of the offer screen: 1 revive, 2 open level, 3 invincible, 4 skill upgrade,
    // 5 extreme gear; -1 is the QQ score upload.
    static int sentCount;
    // Index into messages and the offer screen's title.
    static int lastLevel;
    // Where a flow 3 to 5 offer came from, for going back: 0 the shop, 10 the skills screen,
    // 11 play (flow 3), 12 the weapon pickup.
    static int selectedIndex;
    // Lives left for levels not yet cleared; below zero the revive offer follows.
    static int skillPoints = 3;
    // QQ points: the best share of cleared levels, in percent.
    static int skillLevel;
    // Skill points bought.
    static int experience;
    static int coins;
    // Skill upgrades bought.
    static int currentLevel;
    // How the last life ended: 0 health ran out, 1 a fall or the alarm; the level select sets 1
    // before its revive offer, so a paid revive returns there rather than to play (screen 37).
    static int bonusPoints;
    // 0 open level, 1 unused, 2 extreme gear.
    static final boolean[] purchaseFlags = new boolean[3];
    // Levels bought invincible (flow 3): losing a life there costs none.
    static final boolean[] levelCleared = new boolean[14];
    static String extraInfoA = "";
    static String extraInfoB = "";
    static final String[] messages = {
            "\u5f00\u542f\u5173\u5361\u9700\u8981\u4e24\u679a\u91d1\u5e01\uff0c\u5df2\u6709\u91d1\u5e01\uff1a",
            "\u751f\u547d\u5df2\u7528\u5b8c\uff0c\u8d2d\u4e70\u751f\u547d\u590d\u6d3b\u53ef\u7ee7\u7eed\u6e38\u620f\u3002",
            "\u8d2d\u4e70\u6210\u529f\uff01",
            "\u65e0\u654c007\uff1a\u672c\u5173\u76f4\u63a5\u901a\u8fc7\u3002",
            "\u6280\u80fd\u5347\u7ea7\uff1a\u589e\u52a010\u4e2a\u6280\u80fd\u70b9\u3002",
            "\u6781\u9650\u88c5\u5907\uff1a\u5f97\u5230\u5168\u90e8\u6b66\u5668\u548c1000\u53d1\u5b50\u5f39\u3002",
            "\u79ef\u5206\u4e0a\u4f20\u6210\u529f\uff01",
            "\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"};

    final GameScreen sprite;

    GameState(GameScreen sprite) {
        this.sprite = sprite;
    }

    // Sends the confirmed purchase or upload on its own thread (LicenseChecker).
    void initUpdater() {
        new LicenseChecker(this);
    }

    // A purchase carries the flow's two billing codes; the upload carries the QQ number and the
    // points. Answers whether the message went out.
    boolean sendMessage(String text, String number, boolean upload) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            // A purchase appends extraInfoA and extraInfoB to the text. An upload appends the QQ
            // input, "#" and skillLevel.
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(upload ? text + QqInputScreen.input + "#" + skillLevel
                    : text + extraInfoA + extraInfoB);
            connection.send(message);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The layout is six ints, then 3 and 14 booleans: 41 bytes. loadState reads the same order, so
     * both methods must change together. A failed write is silently dropped.
     */
    void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(skillPoints);
            out.writeInt(skillLevel);
            out.writeInt(experience);
            out.writeInt(coins);
            out.writeInt(currentLevel);
            out.writeInt(bonusPoints);
            for (int i = 0; i < purchaseFlags.length; i++)
                out.writeBoolean(purchaseFlags[i]);
            for (int i = 0; i < levelCleared.length; i++)
                out.writeBoolean(levelCleared[i]);
            sprite.writeStore(3, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    void loadState() {
        // If the record is missing, the defaults stay.
        byte[] data = sprite.readStore(3);
        if (data == null)
            return;
        // A short or unreadable record stops reading at the failing field. The fields read before
        // it keep their new values.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            skillPoints = in.readInt();
            skillLevel = in.readInt();
            experience = in.readInt();
            coins = in.readInt();
            currentLevel = in.readInt();
            bonusPoints = in.readInt();
            for (int i = 0; i < purchaseFlags.length; i++)
                purchaseFlags[i] = in.readBoolean();
            for (int i = 0; i < levelCleared.length; i++)
                levelCleared[i] = in.readBoolean();
        } catch (Exception e) {
        }
    }
}
