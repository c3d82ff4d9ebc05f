/*
 * Keeps the player's lifetime counters, shows them as label and value rows over the standard
 * background, and stores them as the attributes of one Stats element in a private file. Callers
 * set the public counters directly and add to spent money through addSpentMoney. save writes all
 * seven values and load reads them back under the same attribute names. draw only queues commands
 * on the shared SceneManager, so nothing appears until that manager's update runs.
 */
package com.prilanor.swampdefenselite;

import android.util.Xml;

import com.prilanor.engine.Color;
import com.prilanor.engine.SceneManager;
import com.prilanor.engine.Vector2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * The statistics screen (GMODE_STATISTICS) and what play adds to it, kept as XML in a private
 * file.
 */
public final class StatsManager {
	private String fileName;
	private SwampDefenseLite game;
	private SceneManager batch;
	public double playTime;
	public int levelsWon, wavesPlayed, gamesLost, killedEnemies, missedEnemies;
	private int spentMoney;

	public StatsManager(String fileName, SwampDefenseLite game) {
		this.fileName = fileName;
		this.game = game;
		// The static scene manager is read once here, so it must be set before a StatsManager is
		// built.
		this.batch = SwampDefenseLite.sceneManager;
	}

	public final void addSpentMoney(int money) {
		spentMoney += money;
	}

	/** Back returns to the menu. */
	public final void update() {
		if (game.isKeyHeld())
			game.setMode(GameMode.GMODE_MENU);
	}

	public final void draw(Color color) {
		// draw treats playTime as seconds and drops the fraction: 125.7 becomes 125, shown as "2
		// min 5 sec ".
		int seconds = (int) playTime;
		// Labels and values alternate, which is why the loop below steps by two.
		String[] rows = {"Killed Enemies:", Integer.toString(killedEnemies), "Missed Enemies:", Integer.toString(missedEnemies),
				"Waves Played:", Integer.toString(wavesPlayed), "Levels Won:", Integer.toString(levelsWon), "Games Lost:", Integer.toString(gamesLost),
				"Time Played", (seconds / 60) + " min " + (seconds % 60) + " sec ", "Spent Money:", Integer.toString(spentMoney)};
		batch.begin();
		batch.draw(game.standardBackImage, Vector2.zero, color);
		for (int i = 0; i < rows.length; i += 2) {
			// With i even, the pairs sit 50 pixels apart, from y 100 for the first to y 400 for
			// the seventh; labels start at x 100 and values at x 330.
			batch.drawString(game.font, rows[i], new Vector2(100, 100 + i * 25), color);
			batch.drawString(game.font, rows[i + 1], new Vector2(330, 100 + i * 25), color);
		}
	}

	/** Any failure is only printed and leaves the previous file. */
	public final void save() {
		XmlSerializer serializer = Xml.newSerializer();
		// The whole document is built in memory before the file is opened, so a serializer failure
		// never touches the file.
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Stats");
			serializer.attribute("", "playTime", Double.toString(playTime));
			serializer.attribute("", "levelsWon", Integer.toString(levelsWon));
			serializer.attribute("", "wavesPlayed", Integer.toString(wavesPlayed));
			serializer.attribute("", "gamesLost", Integer.toString(gamesLost));
			serializer.attribute("", "killedEnemies", Integer.toString(killedEnemies));
			serializer.attribute("", "missedEnemies", Integer.toString(missedEnemies));
			serializer.attribute("", "spentMoney", Integer.toString(spentMoney));
			serializer.endTag("", "Stats");
			serializer.endDocument();
			// Mode 0 is Context.MODE_PRIVATE, which replaces the file's contents.
			FileOutputStream fos = game.openFileOutput(fileName, 0);
			fos.write(writer.toString().getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A missing or broken file, as on a first start, keeps the zero counts. */
	public final void load() {
		try {
			FileInputStream fis = game.openFileInput(fileName);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis).getDocumentElement();
			// Fields are assigned one at a time. If an attribute is missing, getAttribute gives an
			// empty string and parsing throws; the fields before it keep the loaded values and the
			// rest keep what they held.
			playTime = Double.parseDouble(root.getAttribute("playTime"));
			levelsWon = Integer.parseInt(root.getAttribute("levelsWon"));
			wavesPlayed = Integer.parseInt(root.getAttribute("wavesPlayed"));
			gamesLost = Integer.parseInt(root.getAttribute("gamesLost"));
			killedEnemies = Integer.parseInt(root.getAttribute("killedEnemies"));
			missedEnemies = Integer.parseInt(root.getAttribute("missedEnemies"));
			spentMoney = Integer.parseInt(root.getAttribute("spentMoney"));
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
