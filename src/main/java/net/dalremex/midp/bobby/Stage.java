package net.dalremex.midp.bobby;

import net.dalremex.midp.game.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Класс отвечающий за отрисовку анимированных спрайтов, в том числе и монеток
 *
 *
 */
public class Stage {

    Sprite sprites[];
    int spriteCount = 0;
    int scrollX;
    int scrollY;
    int maxX;
    int maxY;

    public Stage() {
        
        sprites = new Sprite[32];
        scrollX = 0;
        scrollY = 0;
        maxX = 32767;
        maxY = 32767;
    }

    /**
     * Метод для добавления спрайта в массив экземпляров
     */
    public void add(Sprite sprite) {
        // Capacity is fixed at 32 and there is no bound check, so a 33rd sprite throws
        // ArrayIndexOutOfBoundsException.
        sprites[spriteCount++] = sprite;
    }

    /**
     * Отрисовка всех видимых спрайтов сцены и актёров со смещением прокрутки
     */
    public void paint(Graphics g, int scrollX, int scrollY) {
        // Получаем текущее смещение системы координат
        int trX = g.getTranslateX(), trY = g.getTranslateY();
        // Переносим "указкой" точку в координаты экрана устройства
        g.translate(-this.scrollX - trX, -this.scrollY - trY);
        
        // The origin now sits at (-scrollX, -scrollY) whatever translation was active. With
        // translate 10 and scroll 5 it moves by -15, and the final translate adds 15 back.
        for(int i = 0; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            // Unused slots are null and skipped, so the whole array can be scanned.
            if(sprite != null && sprite.isVisible())
                sprite.paint(g);
        }

        // Actors are drawn after the stage sprites and cover them. Within sortedActors, later
        // entries cover earlier ones.
        for(int i = 0; i < GameCanvas.sortedActors.length; i++) {
            Sprite sprite = (Sprite)GameCanvas.sortedActors[i];
            if(sprite != null && sprite.isVisible())
                sprite.paint(g);
        }
        // Возвращаем точку в исходные координаты
        g.translate(trX + this.scrollX, trY + this.scrollY);        
    }
    
    public void setView(int scrollX, int scrollY, int maxX, int maxY) {               
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.maxY = maxY;
        this.maxX = maxX;
    }
}
