/*
 * Starts the game: the first startApp shows a splash screen while it builds the game canvas and
 * the menu, then routes commands and menu choices. An EXIT command saves and quits, a SCREEN
 * command opens the menu, and the menu reports the chosen index to onMenuAction, which acts on the
 * game.
 */
package net.dalremex.midp.bobby;

import net.dalremex.midp.arch.Events;
import net.dalremex.midp.game.SplashScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Основной класс приложения, в нем происходит инициализация графики, создание меню и т.п.
 *
 *
 */
public class Bobby extends MIDlet implements CommandListener {
    private Command menuCommand = new Command("Menu", Command.SCREEN, 90);
    private Command exitCommand = new Command("Exit", Command.EXIT, 99);

    Display display;
    /**
     * Stays null until startApp finishes building, so a failed build is retried on the next start.
     */
    private Displayable currentScreen = null;

    // флаг выхода, игровой холст, меню и заставка
    boolean exiting = false;
    GameCanvas game;
    GameMenu menu;
    Canvas canvas;

    /**
     * Конструктор
     */
    public Bobby() {
        // Static reference that GameMenu uses to reach this MIDlet.
        Events.midlet = this;
        display = Display.getDisplay(this);
    }

    protected void destroyApp(boolean exitForced) {
        // The menu's Exit has already saved and set exiting, so only the other exits save here;
        // save errors are ignored.
        if(!exiting)
            try {
                game.saveGame();
            }
            catch(Exception exception) { }
        currentScreen = null;
        game = null;
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // After pauseApp the game and menu built here are kept, and the screen shown stays.
        if(currentScreen != null)
            return;
        canvas = new SplashScreen();
        display.setCurrent(canvas);
        try {
             game = new GameCanvas();
             menu = new GameMenu(game);
             // Menu indices follow insertion order after New game (0): Instructions 1, About 2,
             // Exit 3, Vibrator 4 and Resume game 5, matching the cases in onMenuAction.
             menu.addInfoItem("Instructions", "2 - up-right\n8 - down-left\n4 - up-left\n6 - down-right\n\nBobby's task is to find his 4 brothers and bring them home.\nAvoid enemy balls and look for energy sources\nPress 9 or exit application to save game state. You can then resume the game state from the menu.");
             menu.addInfoItem("About", "(c)2003 Acme Studio\ncoding by Demo Soft");
             menu.addItem("Exit");
             menu.addItem("Vibrator: off");
             menu.addItem("Resume game");
             currentScreen = game;
             currentScreen.setCommandListener(this);
             currentScreen.addCommand(exitCommand);
             currentScreen.addCommand(menuCommand);
        }
        catch(Exception ex) {
        }
    }

    /**
     * Обрабатываем события от меню игры и в зависимости от выбранного пункта меню устанавливаем соответствующие параметры
     */
    public void onMenuAction(int itemIdx) {
       
        switch(itemIdx) {
        case 0:
            // New game is the only choice that always returns to the game screen below.
            game.deadline = -1L;
            break;

        case 3:
            try {
                game.saveGame();
            }
            catch(Exception exception) { }
            // Set before destroyApp so the game is not saved a second time.
            exiting = true;
            destroyApp(false);
            notifyDestroyed();
            // без break: дальше выполняется ветка переключения вибрации
        case 4:
             // Toggles vibration and relabels item 4, and the menu stays on screen.
             GameCanvas.vibratorOn = !GameCanvas.vibratorOn;
             menu.setItemText(4, GameCanvas.vibratorOn ? "Vibrator: on" : "Vibrator: off");
             return;

        case 5:
            game.mode = 1;
            break;

        case 6:
            game.mode = 2;
            break;

        default:
            break;
        }
        // Other choices, including Back (-1), return to the game only once progress is above zero.
        if(game.progress > 0 || itemIdx == 0) {
            display.setCurrent(game);
        }
    }

    /**
     * Обработка команд пользователя (выход и открытие меню)
     */
    public void commandAction(Command command, Displayable displayable) {
        // destroyApp(false) saves the game here because exiting is still false.
        if(command.getCommandType() == Command.EXIT) {
            destroyApp(false);
            notifyDestroyed();
        }
        else {
            if(command.getCommandType() == Command.SCREEN)
                display.setCurrent(menu);                           
        }
    }
}
