/*
 * Draws the screen background, an optional header image with a message, and a bottom bar of
 * soft-key labels chosen by bit flags, and runs one delayed action after a short wait. load must
 * run before the geometry fields are used: barY sits one font line plus 2 pixels above the bottom,
 * and contentHeight and contentCenterY describe the area between the header and the bar.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyBar
{

	public BitmapFont font;
	public String[] labels;
	public boolean showMessage;
	public int contentCenterY;
	public String message;
	public Image headerImage;
	public int headerHeight;
	public int barY;
	public int contentHeight;
	public byte softKeys;

	public SoftKeyBar()
	{
		showMessage = false;
	}

	public final void load()
	{
		labels = App.loadStrings("/back.txt", null, 0, null);
		font = new BitmapFont("/font_head.fnt");
		headerImage = GameCanvas.loadImage("/cabecera.png");
		barY = GameCanvas.instance.getHeight() - font.lineHeight - 2;
		headerHeight = headerImage.getHeight();
		contentHeight = barY - headerHeight;
		contentCenterY = headerHeight + (contentHeight >> 1);

	}
	
	public final void unload() {
		headerImage = null;
		if(font != null) font.release();
		font = null;
		if(labels != null) for(int i = 0; i < labels.length; labels[i++] = null);
		labels = null;
		System.gc();
	}

	public final void paint(Graphics g) {
		g.setColor(0x1A440C);
		g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
		if (showMessage && headerImage != null && font != null) {
			g.drawImage(headerImage, 0, 0, 0);
			font.drawString(g, message, 4, 10, 16);


		}
		// softKeys bits: 1 and 4 draw labels[0] and labels[3] at the left, and 2 and 8 draw
		// labels[1] and labels[2] at the right; the bar is two lines, black at barY and yellow
		// just above it.
		if ((softKeys != 0) && (font != null)) {
			int y = barY;
			g.setColor(0);
			g.drawLine(0, y, GameCanvas.instance.getWidth(), y);

			g.setColor(0xFFFF00);
			y--;
			g.drawLine(0, y, GameCanvas.instance.getWidth(), y);
			if ((softKeys & 0x1) > 0) {
				font.drawString(g, labels[0], 2, y + 3, 0);
			}
			if ((softKeys & 0x2) > 0) {
				font.drawString(g, labels[1], GameCanvas.instance.getWidth() - 2, y + 3, 2);
			}
			if ((softKeys & 0x8) > 0) {
				font.drawString(g, labels[2], GameCanvas.instance.getWidth() - 2, y + 3, 2);
			}
			if ((softKeys & 0x4) > 0) {
				font.drawString(g, labels[3], 2, y + 3, 0);
			}
		}
		// actionDelay is 1 after startAction, so the first paint draws the waiting message and
		// bumps it to 2, and the second paint runs pendingAction and resets it to 0; other ids
		// only reset it.
		if (actionDelay == 2) {
			actionDelay = 0;
			switch (pendingAction) {
			case 0:
				App.menu.showMenu();
				break;
			case 2:
				setMessage(App.game.texts[37]);
				setSoftKeys(3);
				GameSettings.state = 12;
				break;
			case 3:
				App.game.changeState((byte) 10);
				break;
			case 4:
				System.gc();
				App.setState((byte) 2);
				break;
			}

		}
		if (actionDelay > 0) {
			actionDelay = (byte) (actionDelay + 1);
		}
	}

	public final void setSoftKeys(int softKeysFlag) {
		softKeys = (byte) softKeysFlag;

	}

	/**
	 * Geometry is recomputed from whichever of the font and header image are loaded; a null
	 * message hides the header.
	 */
	public final void setMessage(String str) {
		if (font != null) {
			barY = GameCanvas.instance.getHeight() - font.lineHeight - 2;
		}
		if (headerImage != null) {
			headerHeight = headerImage.getHeight();
			contentHeight = barY - headerHeight;
			contentCenterY = headerHeight + (contentHeight >> 1);
		}
		if (str == null) {
			showMessage = false;
			message = null;
			return;
		}
		showMessage = true;
		message = str;
	}
	public byte actionDelay = 0;
	public byte pendingAction;

	/**
	 * Shows labels[4] as the message, hides the soft keys, and schedules actionId for the second
	 * paint from now.
	 */
	public final void startAction(byte actionId) {
		pendingAction = actionId;
		actionDelay = 1;
		setMessage(labels[4]);
		setSoftKeys(0);


	}
}
