package com.miterio.jvc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * The captcha: a random code drawn on an image of the given size, crossed by lineCount random
 * lines. codeType 1 draws upper-case letters and digits, any other value digits only. Letters and
 * digits that look alike (I, O, 0, 1) are left out.
 */
public class ValidateCode {

	private static final String LETTERS_AND_DIGITS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final String DIGITS = "0123456789";

	private final BufferedImage buffImg;
	private final String code;

	public ValidateCode(int width, int height, int codeCount, int lineCount, int codeType) {
		String chars = (codeType == 1) ? LETTERS_AND_DIGITS : DIGITS;
		Random random = new Random();
		buffImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = buffImg.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);

		for (int i = 0; i < lineCount; i++) {
			g.setColor(randomColor(random, 150));
			int x = random.nextInt(width);
			int y = random.nextInt(height);
			g.drawLine(x, y, x + random.nextInt(width / 4 + 1), y + random.nextInt(height / 4 + 1));
		}

		// Each character gets an equal cell and a random shade and height within it.
		int cell = width / (codeCount + 1);
		g.setFont(new Font("Serif", Font.BOLD, height - 10));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < codeCount; i++) {
			char c = chars.charAt(random.nextInt(chars.length()));
			sb.append(c);
			g.setColor(randomColor(random, 110));
			g.drawString(String.valueOf(c), (i + 1) * cell - cell / 2, height - 8 - random.nextInt(5));
		}
		g.dispose();
		code = sb.toString();
	}

	private static Color randomColor(Random random, int max) {
		return new Color(random.nextInt(max), random.nextInt(max), random.nextInt(max));
	}

	public BufferedImage getBuffImg() {
		return buffImg;
	}

	public String getCode() {
		return code;
	}
}
