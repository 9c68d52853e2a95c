package net.dalremex.midp.bobby;

import net.dalremex.midp.arch.Events;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Класс, реализующий меню игры и список экранов, соответствующих пунктам меню
 * (по индексу выбранного пункта)
 *
 *
 */
public class GameMenu extends List implements CommandListener {

    /**
     * This runs parallel to the list entries: element i is the screen for entry i. The menu itself
     * means the entry is handled by onMenuAction. Every append needs exactly one push.
     */
    Stack screens = new Stack();
   
    static String[] menuItems = new String[] {
        "New game"
    };

    /**
     * Конструктор меню; первому пункту ("New game") соответствует само меню
     */
    public GameMenu(Displayable displayable) {
        super("Game menu", List.IMPLICIT, menuItems, null);
        
        try {
            initCommands();
        }
        catch(Exception exception) {
            // After a failure the menu is still built, only without its commands.
            exception.printStackTrace();
        }
        
        // помещаем в стэк наш первый объект this  
        screens.push(this);
    }

    /**
     * Добавление пункта меню, открывающего форму с текстом
     */
    public void addInfoItem(String s, String text) {
        Form form = new Form(s);
        append(s, null);
        form.append(text);
        // This command is routed to the BACK branch of commandAction, which returns to this menu.
        form.addCommand(new Command("Back", Command.BACK, 2));
        form.setCommandListener(this);
        screens.push(form);
    }
    /**
     * Замена текста пункта меню
     */
    public void setItemText(int i, String s) {
        set(i, s, null);
    }

    public void addItem(String s) {
        append(s, null);
        screens.push(this);
    }

    private void initCommands() throws Exception {
        setCommandListener(this);
        // commandAction recognises Back only by priority 1, so no other OK or SCREEN command here
        // may use that priority.
        addCommand(new Command("Back", Command.CANCEL, 1));
        addCommand(new Command("Select", Command.OK, 2));
    }

    /**
     * Обработка команд меню и открытых из него форм
     */
    public void commandAction(Command command, Displayable displayable) {
        if(command.getCommandType() == Command.EXIT) {
            ((CommandListener)Events.midlet).commandAction(command, null);
        } else if(command.getCommandType() == Command.BACK)
            Display.getDisplay(Events.midlet).setCurrent(this);
        else {
            // The implicit list's select command also ends up in this branch.
            Displayable scr = (Displayable)screens.elementAt(getSelectedIndex());

            if(command.getPriority() == 1)
                ((Bobby)Events.midlet).onMenuAction(-1);
            else if(scr == this)
                ((Bobby)Events.midlet).onMenuAction(getSelectedIndex());
            else
                Display.getDisplay(Events.midlet).setCurrent(scr);
        }
    }

}
