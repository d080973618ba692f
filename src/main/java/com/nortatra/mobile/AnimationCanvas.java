/*
 * Draws a looping three-frame loading animation of six small squares, running only while the
 * canvas is on screen. showNotify starts a timer that requests a repaint every 200 ms, and
 * hideNotify cancels it. Each paint draws the current frame and advances the frame counter. The
 * screen size is read once when the fields are set up, so every position stays fixed from then on.
 */
package com.nortatra.mobile;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class AnimationCanvas extends Canvas {
	int dotSize = 5;
	int frame = 0;
	int width = getWidth();
	int height = getHeight();
	/**
	 * The squares sit 24 pixels apart around the centre. With a width of 240 and a size of 5,
	 * centerX is 117, so the squares start at x = 57, 81, 105, 129, 153 and 177.
	 */
	int centerX = (width - dotSize) / 2;
	int bottomY = height - 10;
	int dotY = (height - dotSize) / 2;
	int dotX1 = centerX - 60;
	int dotX2 = centerX - 36;
	int dotX3 = centerX - 12;
	int dotX4 = centerX + 12;
	int dotX5 = centerX + 36;
	int dotX6 = centerX + 60;
	Timer timer;

	public void paint(Graphics gr) {
		gr.setColor(16777215);
		gr.fillRect(0, 0, width, height);

		// Each case paints one frame and moves frame on, 0 to 1 to 2 and back to 0, so the
		// animation steps once per paint call.
		switch (frame) {
		case 0:
			gr.setColor(13882323);
			gr.fillRect(dotX1, dotY, dotSize, dotSize);
			gr.setColor(8421504);
			gr.fillRect(dotX2, dotY, dotSize, dotSize);
			gr.setColor(8421504);
			gr.fillRect(dotX3, dotY, dotSize, dotSize);
			gr.setColor(0);
			gr.fillRect(dotX4, dotY, dotSize, dotSize);
			gr.setColor(0);
			gr.fillRect(dotX5, dotY, dotSize, dotSize);
			gr.setColor(0);
			gr.fillRect(dotX6, dotY, dotSize, dotSize);
			frame++;
			break;
		case 1:
			gr.setColor(0);
			gr.fillRect(dotX1, dotY, dotSize, dotSize);
			gr.setColor(0);
			gr.fillRect(dotX2, dotY, dotSize, dotSize);
			gr.setColor(13882323);
			gr.fillRect(dotX3, dotY, dotSize, dotSize);
			gr.setColor(8421504);
			gr.fillRect(dotX4, dotY, dotSize, dotSize);
			gr.setColor(8421504);
			gr.fillRect(dotX5, dotY, dotSize, dotSize);
			gr.setColor(0);
			gr.fillRect(dotX6, dotY, dotSize, dotSize);
			frame++;
			break;
		case 2:
			gr.setColor(8421504);
			gr.fillRect(dotX1, dotY, dotSize, dotSize);
			gr.setColor(0);
			gr.fillRect(dotX2, dotY, dotSize, dotSize);
			gr.setColor(0);
			gr.fillRect(dotX3, dotY, dotSize, dotSize);
			gr.setColor(0);
			gr.fillRect(dotX4, dotY, dotSize, dotSize);
			gr.setColor(13882323);
			gr.fillRect(dotX5, dotY, dotSize, dotSize);
			gr.setColor(8421504);
			gr.fillRect(dotX6, dotY, dotSize, dotSize);
			frame = 0;
			break;
		}
	}

	protected void showNotify() {
		startAnimation();
	}

	protected void hideNotify() {
		stopAnimation();
	}

	protected void requestRepaint() {
		repaint();
	}

	protected void startAnimation() {
		// A new Timer is made on every start because a cancelled java.util.Timer accepts no
		// further tasks.
		timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				requestRepaint();
			}
		};
		// 1000 / 5 = 200 ms, which gives five repaints a second, with the first also after 200 ms.
		int delay = 1000 / 5;
		timer.schedule(task, delay, delay);
	}

	protected void stopAnimation() {
		timer.cancel();
	}
}
