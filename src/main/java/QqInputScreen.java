/*
 * Collects a number of up to eleven digits from key presses and draws a prompt, a filled box and
 * the typed digits onto a fixed 128x80 off-screen image. The digit buffer and the image are
 * static, so every instance edits and paints the same state. handleKey only changes the text, so
 * drawInput must be called after it to show the change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class QqInputScreen
{
	static final Font qqFont = Font.getFont(Font.FACE_SYSTEM,

	Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static int backspaceKey = 29;

	int inkColor = 0;

	int lastKey = -1;

	int inputX = 5;

	int inputY = 10;

	/**
	 * Shared by all instances and kept between them; only a backspace removes characters.
	 */
	static StringBuffer input = new StringBuffer();

	static Image buffer;

	Graphics graphics = null;

	static

	{

		// Created once when the class loads; each instance only takes a Graphics from it.
		buffer = Image.createImage(128, 80);

	}

	QqInputScreen()

	{

		graphics = buffer.getGraphics();

	}

	void drawInput()

	{

		int inputHeight = 25;

		// The box starts 5 px below the label's line; with a 12 px font and inputY of 10 that is y
		// = 27.
		int boxY = inputY + 5 + qqFont.getHeight();

		// The font is set only when the context holds a different one.
		if (graphics.getFont() != qqFont)

		{

			graphics.setFont(qqFont);

		}

		graphics.setColor(inkColor);

		graphics.drawString("请输入QQ号:", inputX, inputY, Graphics.LEFT

				| Graphics.TOP);

		graphics.setColor(inkColor);

		// The box is filled in the ink colour, and the digits are then drawn over it in red, 2 px
		// in from its corner.
		graphics.fillRect(inputX, boxY, 120, inputHeight);

		graphics.setColor(0xFF0000);

		graphics.drawString(input.toString(), inputX + 2, boxY + 2,

		Graphics.LEFT | Graphics.TOP);

	}

	protected void handleKey(int keyCode)

	{

		int numericValue = -1000;

		numericValue = keyToDigit(keyCode);

		// keyToDigit returns -1000 for unmapped keys, which this range check rejects.
		if (numericValue >= 0 && numericValue <= 9)

		{

			// Caps the input at 11 digits; further digit keys are ignored.
			if (input.toString().length() < 11)

			{

				input.append(numericValue);

			}

		}

		// Checked against the raw key code, independent of the digit mapping above.
		if (backspaceKey == keyCode)

		{

			if (!"".equals(input.toString()))

			{

				input.deleteCharAt(input.toString().length() - 1);

			}

		}

	}

	// Direction and fire keys stand for the digits at their keypad positions
	private int keyToDigit(int keyCode)

	{

		int digit = -1000;

		switch (keyCode)

		{

			case Canvas.UP:

				digit = 2;

				break;

			case Canvas.LEFT:

				digit = 4;

				break;

			case Canvas.RIGHT:

				digit = 6;

				break;

			case Canvas.DOWN:

				digit = 8;

				break;

			case Canvas.FIRE:

				digit = 5;

				break;

			case Canvas.KEY_NUM0:

				digit = 0;

				break;

			case Canvas.KEY_NUM1:

				digit = 1;

				break;

			case Canvas.KEY_NUM3:

				digit = 3;

				break;

			case Canvas.KEY_NUM7:

				digit = 7;

				break;

			case Canvas.KEY_NUM9:

				digit = 9;

				break;

			default:

				break;

		}

		return digit;

	}

}
