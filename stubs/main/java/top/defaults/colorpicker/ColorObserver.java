// Stand-in for top.defaults.colorpicker.ColorObserver of the colour picker library (com.github.duanhong169:colorpicker), which is not served.
package top.defaults.colorpicker;

public interface ColorObserver {
    /**
     * @param color           the current ARGB colour
     * @param fromUser        true when the change comes from a touch
     * @param shouldPropagate true when the change is final (finger released, or set by code)
     */
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
