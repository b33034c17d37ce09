package pl.melterel.template;

/**
 * One int buffer reused for rendered pixels; it only grows.
 */
class Array {

    private static Array instance;
    private int[] array = new int[0];

    public static synchronized Array getInstance() {
        if (instance == null) {
            instance = new Array();
        }
        return instance;
    }

    public synchronized int[] getArray(int minLength) {
        if (array.length < minLength) {
            array = new int[minLength];
        }
        return array;
    }
}
