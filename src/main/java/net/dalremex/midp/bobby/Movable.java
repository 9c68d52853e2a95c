package net.dalremex.midp.bobby;

/**
 * Базовый интерфейс для перемещаемых объектов
 **/
public interface Movable {

    /**
     * Взаимодействие объекта с игроком
     */
    void onContact(Roamer roamer);

    int getPriority();

    int getCounter();

    void setCounter(int i);

    /**
     * The argument is a packed int, and each implementation decodes its own bit fields from it.
     */
    void placeAt(int i);
}
