/*
 * The saved progress, kept in statics: the state and medals of each level, best scores, the bonus
 * total, treasures, the hints already shown, the texts fetched once by number, and the score tiers
 * of GameTables.SCORE_TIERS whose popups the map still has to show. save() writes the
 * persistent part to one record and load() reads it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Progress {

	static final String RECORD = "progress";

	/**
	 * Per level: 0 open, 1 won, 2 locked, 3 waiting to be revealed, 4 hidden. Levels 0 to 30 are
	 * on the map, 31 is the endless level.
	 */
	public static byte[] levelStates;
	/**
	 * Medals per level, -1 for none yet.
	 */
	public static byte[] levelStars;
	/**
	 * Medals the level had before its last result; the map counts the stars up from here.
	 */
	public static int starsEarned;
	public static int[] bestGold;
	public static int totalScore;
	public static byte currentLevel;
	public static byte[] treasuresFound;
	public static int treasureCount;
	/**
	 * Set once the ending has been played.
	 */
	public static boolean endingPlayed;
	public static boolean shopTutorialShown;
	public static boolean mapTutorialShown;
	public static boolean energyTipShown;
	public static int tutorialBest;
	public static boolean[] tiersReached;
	private static int[] pending;
	private static int pendingCount;

	public static boolean saveNeeded;
	public static boolean redrawPending;
	public static boolean touchActive;
	public static boolean replayMode;
	public static boolean returnToMenu;

	public static String thousandsSeparator;
	public static String moneyFormat;
	public static String[] resultTexts;
	public static String[] yesNoTexts;
	public static String pausedTitle;
	public static String[] introTexts;
	public static String[] hintTexts;
	public static String[] dialogTexts;
	public static String[] eventNames;
	public static String[] tipTexts;
	public static String unlockTipText;
	public static String unlockMessageText;
	public static String[] menuLabelsB;

	/**
	 * The values of a new game: levels 0 to 2 wait to be revealed, the other main levels and
	 * level 30 are locked and the side levels 25 to 29 are hidden.
	 */
	public static void reset() {
		levelStates = new byte[GameTables.LEVEL_IDS.length];
		levelStars = new byte[GameTables.LEVEL_IDS.length];
		bestGold = new int[GameTables.LEVEL_IDS.length];
		for (int i = 0; i < 31; i++) {
			if (i < 3) {
				levelStates[i] = 3;
			} else if (i >= 25 && i < 30) {
				levelStates[i] = 4;
			} else {
				levelStates[i] = 2;
			}
		}
		for (int i = 0; i < levelStars.length; i++) {
			levelStars[i] = -1;
		}
		starsEarned = 0;
		totalScore = 0;
		currentLevel = 0;
		treasuresFound = new byte[GameTables.TREASURE_LEVELS.length];
		treasureCount = 0;
		endingPlayed = false;
		shopTutorialShown = false;
		mapTutorialShown = false;
		energyTipShown = false;
		tutorialBest = 0;
		tiersReached = new boolean[GameTables.SCORE_TIERS.length];
		pending = new int[GameTables.SCORE_TIERS.length];
		pendingCount = 0;
		GameScreen.bagUpgrades = 0;
	}

	public static void save() {
		saveNeeded = false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(levelStates);
			out.write(levelStars);
			for (int i = 0; i < bestGold.length; i++) {
				out.writeInt(bestGold[i]);
			}
			out.writeInt(totalScore);
			out.writeByte(currentLevel);
			out.write(treasuresFound);
			out.writeInt(treasureCount);
			out.writeBoolean(endingPlayed);
			out.writeBoolean(shopTutorialShown);
			out.writeBoolean(mapTutorialShown);
			out.writeBoolean(energyTipShown);
			out.writeInt(tutorialBest);
			out.writeInt(GameScreen.bagUpgrades);
			for (int k = 0; k < tiersReached.length; k++) {
				out.writeBoolean(tiersReached[k]);
			}
			out.close();
			byte[] data = bytes.toByteArray();
			Display2.writeRecord(RECORD, data, data.length);
		} catch (IOException e) {
			// the progress is not kept
		}
	}

	/**
	 * Reads the saved record, or starts a new game when there is none.
	 */
	public static void load() {
		reset();
		byte[] data = Display2.readRecord(RECORD);
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readFully(levelStates);
			in.readFully(levelStars);
			for (int i = 0; i < bestGold.length; i++) {
				bestGold[i] = in.readInt();
			}
			totalScore = in.readInt();
			currentLevel = in.readByte();
			in.readFully(treasuresFound);
			treasureCount = in.readInt();
			endingPlayed = in.readBoolean();
			shopTutorialShown = in.readBoolean();
			mapTutorialShown = in.readBoolean();
			energyTipShown = in.readBoolean();
			tutorialBest = in.readInt();
			GameScreen.bagUpgrades = in.readInt();
			for (int k = 0; k < tiersReached.length; k++) {
				tiersReached[k] = in.readBoolean();
			}
			in.close();
		} catch (IOException e) {
			reset();
		}
	}

	public static void loadTexts() {
		thousandsSeparator = Display2.getText(81);
		moneyFormat = Display2.getText(82);
		eventNames = getTexts(50, 8);
		hintTexts = getTexts(109, 6);
		resultTexts = getTexts(87, 17);
		yesNoTexts = getTexts(104, 2);
		pausedTitle = Display2.getText(106);
		dialogTexts = getTexts(107, 2);
		tipTexts = getTexts(181, 9);
		unlockTipText = Display2.getText(177);
		unlockMessageText = Display2.getText(178);
		introTexts = getTexts(252, 6);
		menuLabelsB = getTexts(358, 2);
	}

	private static String[] getTexts(int first, int count) {
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = Display2.getText(first + i);
		}
		return texts;
	}

	/**
	 * The best scores of the map levels plus the bonus total.
	 */
	public static int getTotalScore() {
		int total = totalScore;
		for (int i = 0; i < 31; i++) {
			total += bestGold[i];
		}
		return total;
	}

	public static boolean cheatsEnabled() {
		return false;
	}

	/**
	 * Queues every row of SCORE_TIERS of this kind whose threshold the value has reached for
	 * the first time.
	 */
	public static void queueTiers(int kind, int value) {
		for (int k = 0; k < GameTables.SCORE_TIERS.length; k++) {
			if (GameTables.SCORE_TIERS[k][0] == kind && value >= GameTables.SCORE_TIERS[k][1]
					&& !tiersReached[k]) {
				tiersReached[k] = true;
				pending[pendingCount++] = k;
			}
		}
	}

	public static boolean hasPending() {
		return pendingCount > 0;
	}

	/**
	 * Takes the first queued row of SCORE_TIERS.
	 */
	public static int nextPending() {
		int k = pending[0];
		pendingCount--;
		System.arraycopy(pending, 1, pending, 0, pendingCount);
		return k;
	}
}
