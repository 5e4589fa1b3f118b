package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleThenMainMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals("IntroScreen", phone.state().getClass().getSimpleName());
        phone.waitFor("the menu", () -> phone.state().getClass().getSimpleName().equals("MainMenu"));
        phone.waitFor("the title screen", () -> phone.i("GridMenu", "cursorRow") == 63);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.i("GridMenu", "cursorRow") == 0);
        int[][] cells = (int[][]) phone.get("GridMenu", "cells");
        assertTrue(cells[0].length >= 3);
    }
}
