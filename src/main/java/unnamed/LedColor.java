package unnamed;

/**
 * A colour for the LEDs: red, green and blue from 0 to 255, as LedCommand parses them.
 */
public class LedColor {

    private final int red;
    private final int green;
    private final int blue;

    public LedColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    /**
     * @return true for black, which turns the LEDs off
     */
    public boolean isOff() {
        return red == 0 && green == 0 && blue == 0;
    }
}
