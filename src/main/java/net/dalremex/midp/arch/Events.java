package net.dalremex.midp.arch;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Абстрактный базовый класс полноэкранного холста: загрузка спрайтов, тайминг кадров и вибрация.
 */
public abstract class Events extends FullCanvas {
    public static MIDlet midlet;

    public Events() {
    }

    /**
     * The ".png" suffix is appended here, so callers pass the resource path without an extension.
     */
    public static Image loadSprite(String s) throws IOException {
        System.out.println("reading generic sprite " + s + ".png");
        return Image.createImage(s + ".png");
    }

    /**
     * Команды на полноэкранном холсте не используются, поэтому метод пустой.
     */
    public void addCommand(Command cmd) {
    }
    /**
     * Слушатель команд на полноэкранном холсте также не используется.
     */
    public void setCommandListener(CommandListener commandListener) {
    }

    static long lastFrameTime = 0L;

    /**
     * Метод для создания паузы между двумя фреймами.
     */
    public static void waitFrame(int i) {
        
        try {
                 
            // On the first call lastFrameTime is 0, so l is huge. No sleep happens and
            // lastFrameTime jumps to the current time.
            long l = System.currentTimeMillis() - lastFrameTime;
            if(l < i) {
                Thread.sleep(i - l);
            }
            // The next frame is timed from after the sleep. An interrupted sleep skips this
            // update.
            lastFrameTime = System.currentTimeMillis();
        }
        catch(Exception exception) { }
    }

    /**
     * Специальная фишка телефона Нокиа, позволяющая "вибрировать" при различных эффектах
     * @param intensity интенсивность вибрации
     * @param duration длительность вибрации
     */
    public static void vibrate(int intensity, int duration) {
        DeviceControl.startVibra(intensity, duration);
    }
}
