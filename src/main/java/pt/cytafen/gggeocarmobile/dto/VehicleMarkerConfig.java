/*
 * Holds the display options that GeocarViatura reads each time it builds its marker bitmap.
 */
package pt.cytafen.gggeocarmobile.dto;

public class VehicleMarkerConfig {

    /**
     * strokeWidth is scaled by the marker, and a value of 0 or less draws no outline. A
     * backgroundAlpha of 0 or less skips the box fill; otherwise it becomes the paint alpha.
     */
    private int strokeWidth, backgroundAlpha;
    /**
     * showPlate adds the plate text, showIcon the vehicle icon, and showDirection the arrow or
     * stop dot.
     */
    private boolean showPlate, showIcon, showDirection;

    public VehicleMarkerConfig ( int strokeWidth, int backgroundAlpha, boolean showPlate, boolean showIcon, boolean showDirection) {
        this.strokeWidth = strokeWidth;
        this.backgroundAlpha = backgroundAlpha;
        this.showPlate = showPlate;
        this.showIcon = showIcon;
        this.showDirection = showDirection;
    }

    @Override
    public String toString() {
        return "VehicleMarkerConfig{" +
                "strokeWidth=" + strokeWidth +
                ", backgroundAlpha=" + backgroundAlpha +
                ", showPlate=" + showPlate +
                ", showIcon=" + showIcon +
                ", showDirection=" + showDirection +
                '}';
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public boolean isShowPlate() {
        return showPlate;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public boolean isShowDirection() {
        return showDirection;
    }

    /**
     * Setters change nothing already drawn; a marker picks up new values on its next buildIcon,
     * for example through setSelected or setDirection.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public void setShowPlate(boolean showPlate) {
        this.showPlate = showPlate;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setShowDirection(boolean showDirection) {
        this.showDirection = showDirection;
    }
}
