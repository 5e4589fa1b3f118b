/*
 * Boots the game on the emulated phone and checks that it shows the intro state, then MainMenu,
 * then the title screen with cursorRow 63, and that a black-outlined prompt appears. One FIRE
 * press then moves the GridMenu cursor to row 0, and the first row must have at least three cells.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class StartTest {
    @Test
    public void splashThenTitleThenMainMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals("IntroScreen", phone.state().getClass().getSimpleName());
        phone.waitFor("the menu", () -> phone.state().getClass().getSimpleName().equals("MainMenu"));
        phone.waitFor("the title screen", () -> phone.i("GridMenu", "cursorRow") == 63);
        phone.waitFor("\"Press any key\" outlined in black on the white screen", () -> {
            Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            int lineHeight = phone.i("Painter", "lineHeight");
            int[] band = new int[240 * lineHeight];
            // Reads a band that is 240 pixels wide and one text line tall, with its top two line
            // heights above the 320-pixel bottom edge.
            screen.getRGB(band, 0, 240, 0, 320 - 2 * lineHeight, 240, lineHeight);
            for (int pixel : band) {
                // Masking off alpha leaves only RGB, so any pure black pixel in the band counts as
                // the outline.
                if ((pixel & 0xffffff) == 0) {
                    return true;
                }
            }
            return false;
        });
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.i("GridMenu", "cursorRow") == 0);
        int[][] cells = (int[][]) phone.get("GridMenu", "cells");
        assertTrue(cells[0].length >= 3);
    }
}
